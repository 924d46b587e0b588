/*
 * Holds the shared Compose building blocks of the screens and two helpers outside Compose. Page
 * lays its children out in a vertically scrolling column on the Navy background, inset from the
 * system bars and spaced by sp.stack. The text, button and field helpers each fix one size, weight
 * and colour, so screens pass only strings and callbacks. QrImage encodes a string with ZXing once
 * per distinct string and paints the dark modules as whole-pixel squares. share builds a
 * plain-text ACTION_SEND intent from an Api.Invite and hands it to the system chooser.
 */
package kr.syvavo.hearyu.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.floor
import kr.syvavo.hearyu.data.Api

// The screen kit: page layout, headings, banner, buttons and field in HearTheme's colours.

/** Spacing shared by the screens. */
object sp {
    /**
     * Gap that Page puts between consecutive children.
     */
    val stack = 12.dp
}

/**
 * Modifier order matters here. The Navy background is painted before systemBarsPadding, so it also
 * fills behind the status and navigation bars. Content is inset from the bars and then by a
 * further 24 dp sideways and 16 dp vertically.
 */
fun Modifier.screenColumn(): Modifier =
    fillMaxSize().background(Navy).systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp)

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes after the padding, so the scroll viewport is the padded area.
    // rememberScrollState keeps the scroll position across recompositions of the same Page.
    Column(
        modifier = Modifier.screenColumn().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(sp.stack),
        content = content,
    )
}

@Composable
fun Kicker(text: String) = Text(text, color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun Title(text: String) =
    Text(text, color = Ink, fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)

@Composable
fun Banner(text: String) = Text(
    text, color = Amber, fontSize = 16.sp,
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Surface).padding(14.dp),
)

/**
 * enabled defaults to true. When it is false, Button falls back to its default disabled colours,
 * because only the enabled Mint container and OnMint content are overridden.
 */
@Composable
fun PrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) = Button(
    onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(56.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = OnMint),
) { Text(label, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }

@Composable
fun SecondaryButton(label: String, onClick: () -> Unit) = OutlinedButton(
    onClick = onClick, modifier = Modifier.fillMaxWidth().height(52.dp),
) { Text(label, color = Cyan, fontSize = 17.sp) }

/**
 * The field holds no text of its own. value comes from the caller and each edit is only reported
 * through onChange, so the caller must store the new text and pass it back for typing to show.
 */
@Composable
fun Field(value: String, placeholder: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
    value = value, onValueChange = onChange, singleLine = true, modifier = Modifier.fillMaxWidth(),
    label = { Text(label) }, placeholder = { Text(placeholder, color = Mute) },
)

/** Draws [text] as a QR code, dark modules on a white square. */
@Composable
fun QrImage(text: String) {
    // The text is encoded again only when it changes. Zero width and height make ZXing return the
    // matrix at its natural size, one entry per module, so all scaling happens in the drawing
    // below.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    // background is applied before padding, so the white square covers the full 220 dp while the
    // drawing area inside it is 196 dp.
    Canvas(Modifier.size(220.dp).background(Color.White).padding(12.dp)) {
        // Whole-pixel cells, centred: fractional ones leave light seams between dark neighbours.
        val cell = floor(size.width / matrix.width)
        // The leftover pixels are split to centre the code, and size.width is used for both axes
        // because a QR matrix is square. At 3x density the area is 588 px, so a 25-module code
        // gets cell floor(23.52) = 23 and start floor(13 / 2) = 6.
        val start = floor((size.width - cell * matrix.width) / 2)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // A true entry is a dark module; light modules are not drawn and show the white
            // background.
            if (matrix[x, y]) drawRect(Color.Black, Offset(start + x * cell, start + y * cell), Size(cell, cell))
        }
    }
}

/** Opens the system share sheet with the channel name, the code and the link. */
fun share(context: Context, label: String, invite: Api.Invite) {
    val text = "HearYu '$label' 채널에 들어오세요.\n초대 코드: ${invite.code}\n${invite.link}".trim()
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, which Android
    // otherwise refuses. The flag is set on the chooser intent because that is the one actually
    // started.
    context.startActivity(Intent.createChooser(send, "초대 공유").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
