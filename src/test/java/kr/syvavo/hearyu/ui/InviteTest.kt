package kr.syvavo.hearyu.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas

class InviteTest : AppTest() {
    private lateinit var ch: Api.Channel

    /** This phone owns 우리방 and opens its invite screen from the people screen. */
    private fun openInvite(): Api.Invite {
        registerHere("방장폰")
        ch = api.createChannel(server.baseUrl, store.deviceToken, "우리방", "k")
        launch()
        click("우리방")
        click("👤")
        click("초대하기")
        return shown()
    }

    private fun shown() = api.invite(server.baseUrl, store.deviceToken, ch.id).also { waitForText(it.code) }

    /** The QR on screen read back: the dark cells the canvas drew, decoded with ZXing. */
    private fun drawnQr(): String {
        val cells = ArrayList<Pair<Int, Int>>()
        scenario!!.onActivity { a ->
            val v = a.window.decorView
            val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)).also { v.draw(it) }
            val drawn = shadowOf(canvas) as ShadowLegacyCanvas
            for (i in 0 until drawn.rectPaintHistoryCount) drawn.getDrawnRect(i).takeIf { it.paint.color == Color.BLACK }?.let {
                val cell = it.right - it.left
                cells += (it.left / cell).roundToInt() to (it.top / cell).roundToInt()
            }
        }
        val n = cells.maxOf { it.first } + 5 // a quiet zone of four cells around
        val k = 4
        val px = IntArray(n * n * k * k) { Color.WHITE }
        for ((x, y) in cells) for (i in 0 until k * k) px[(y * k + i / k) * n * k + x * k + i % k] = Color.BLACK
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(n * k, n * k, px)))).text
    }

    @Test fun showsCodeQrAndExpirySharesIssuesANewCodeAndTurnsApprovalOnAndOff() {
        val old = openInvite()
        assertEquals("https://service.example/i/${old.code}", drawnQr())
        val until = Instant.ofEpochMilli(old.expiresAt).atZone(ZoneId.systemDefault())
        waitForText(DateTimeFormatter.ofPattern("M월 d일 HH:mm").format(until) + "까지 쓸 수 있어요", substring = true)
        click("공유하기")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(old.code))

        val peer = Peer("민수")
        fun preview(code: String) = api.preview(server.baseUrl, peer.token, code)
        click("코드 재발급")
        waitFor("new code") { api.invite(server.baseUrl, store.deviceToken, ch.id).code != old.code }
        val code = shown().code
        assertEquals("INVITE_INVALID", (runCatching { preview(old.code) }.exceptionOrNull() as ApiException).code)
        assertFalse(preview(code).approval)
        click("새 참가자는 방장 승인 후 입장")
        waitFor("approval on") { preview(code).approval }
        rule.onNode(isToggleable()).assertIsOn()
        click("새 참가자는 방장 승인 후 입장")
        waitFor("approval off") { !preview(code).approval }
        rule.onNode(isToggleable()).assertIsOff()
    }
}
