/*
 * The whole app as one Compose tree: a single MutableState<Screen> chooses the screen composable,
 * and a Nav object gives every screen the same context, Api, SessionStore, screen and message
 * states. Screens launch server calls on Dispatchers.IO inside runCatching. On success they move
 * on with Nav.go; on failure they go through handleError, which on AUTH_REQUIRED stops the radio,
 * forgets the device and returns to Nickname, and otherwise shows a banner. HearyuApp also watches
 * two shared flows: a pending invite code, previewed once the phone is registered and past setup,
 * and the radio's eject reason, which stops the service and shows a Notice. The radio screen only
 * reads RadioRuntime state and sends it commands; the service owns the engine.
 */
package kr.syvavo.hearyu.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.Legal
import kr.syvavo.hearyu.data.ServerEndpoint
import kr.syvavo.hearyu.data.SessionStore
import kr.syvavo.hearyu.ptt.Phase
import kr.syvavo.hearyu.radio.RadioRuntime
import kr.syvavo.hearyu.radio.RadioService

// The app: one screen state, the link and eject watchers, system back, and every screen that
// only Screen names (People, InviteManage and Notice live in Manage.kt).

internal fun MutableState<Screen>.showScreen(screen: Screen) {
    // Unlike Nav.go, this leaves the message banner as it is.
    value = screen
}

/** AUTH_REQUIRED forgets the device and goes to Nickname (true); anything else becomes [message] (false). */
internal fun handleError(
    context: Context,
    store: SessionStore,
    message: MutableState<String>,
    screen: MutableState<Screen>,
    error: Throwable,
): Boolean {
    // The order matters: the radio stops before the registration it runs on is cleared, and only
    // then does the screen change.
    if (error is ApiException && error.code == "AUTH_REQUIRED") {
        RadioService.stop(context)
        store.clear()
        screen.showScreen(Screen.Nickname)
        return true
    }
    // A Throwable that is not an Exception is wrapped, so explainManage always receives an
    // Exception.
    message.value = explainManage(error as? Exception ?: Exception(error))
    return false
}

internal fun settingsNick(nick: MutableState<String>): String = nick.value

internal fun setSettingsNote(note: MutableState<String>, text: String) {
    note.value = text
}

internal fun setSettingsBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/**
 * Only AUTH_REQUIRED calls onAuthLost; every other error shows the fixed fallback text, not the
 * error's own message.
 */
internal fun settingsFailed(onAuthLost: () -> Unit, note: MutableState<String>, error: Throwable, fallback: String) {
    if (error is ApiException && error.code == "AUTH_REQUIRED") onAuthLost() else note.value = fallback
}

/** What every screen shares: the server, the session, the screen and its message. */
private class Nav(
    val context: Context,
    val api: Api,
    val store: SessionStore,
    val screen: MutableState<Screen>,
    val message: MutableState<String>,
) {
    /**
     * Clearing the message first keeps one screen's error banner from showing on the next.
     */
    fun go(next: Screen) {
        message.value = ""
        screen.value = next
    }

    /**
     * On Home or Nickname backOf gives null, so back() lands on Home.
     */
    fun back() = go(backOf(screen.value) ?: Screen.Home)

    /**
     * Returns true when the failure was AUTH_REQUIRED and the screen has already moved to
     * Nickname.
     */
    fun fail(error: Throwable) = handleError(context, store, message, screen, error)

    fun open(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Looks the code up; a failure stays on Join(code) with the explained message. */
    suspend fun preview(code: String) {
        // On a non-auth failure the screen is set directly rather than with go(), so the message
        // that fail() just wrote stays visible on Join.
        runCatching { withContext(Dispatchers.IO) { previewIo(api, store, code) } }
            .onSuccess { go(Screen.JoinPreview(code, it.channelName, it.approval)) }
            .onFailure { if (!fail(it)) screen.value = Screen.Join(code) }
    }
}

/** Where a back button (and system back) leads; null leaves the app. */
private fun backOf(s: Screen): Screen? = when (s) {
    // Null turns the BackHandler off, so system back leaves the app from these screens.
    Screen.Nickname, Screen.Home -> null
    Screen.Recover -> Screen.Nickname
    is Screen.RecoveryCode -> s.next
    Screen.Permissions, Screen.Settings, Screen.Create, is Screen.Join, is Screen.Radio, is Screen.Notice -> Screen.Home
    is Screen.JoinPreview -> Screen.Join(s.code)
    is Screen.Scan -> if (s.returnToJoin) Screen.Join() else Screen.Home
    is Screen.People -> Screen.Radio(s.id, s.name)
    is Screen.InviteManage -> if (s.returnTo == "home") Screen.Home else Screen.People(s.id, s.name)
}

@Composable
fun HearyuApp() = HearTheme {
    val context = LocalContext.current
    val api = remember { Api() }
    val store = remember { SessionStore(context) }
    // The first screen is Nickname when the phone is unregistered or the agreed terms version is
    // out of date. Plain remember keeps this only while the composition lives; it is not saved
    // across activity recreation.
    val screen = remember {
        mutableStateOf<Screen>(
            if (!store.registered || Legal.needsConsent(store.agreed)) Screen.Nickname else Screen.Home
        )
    }
    // Built once, so every screen shares this Nav and the one message state created here.
    val n = remember { Nav(context, api, store, screen, mutableStateOf("")) }
    // Loads the saved mute list into the runtime once, when the app first composes.
    LaunchedEffect(Unit) { RadioRuntime.muted.value = store.mutedIds() }

    val current = screen.value
    // An invite link waits until the phone is registered and past the first-run screens.
    val pending by PendingInvite.code.collectAsStateWithLifecycle()
    // registered is read from the preferences on each recomposition, so ready turns true as soon
    // as registration is saved and the first-run screens are left.
    val ready = store.registered && current !is Screen.RecoveryCode &&
        current != Screen.Nickname && current != Screen.Recover && current != Screen.Permissions
    // Runs again whenever the code or readiness changes. A code that arrives during setup stays in
    // PendingInvite and is previewed once ready turns true.
    LaunchedEffect(pending, ready) {
        val code = pending ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        n.preview(code)
        // The code is cleared only after preview has finished, whether it succeeded or failed.
        PendingInvite.code.value = null
    }
    val eject by RadioRuntime.eject.collectAsStateWithLifecycle()
    // Stops the service, shows the reason, then consumes it so the same eject does not fire again.
    LaunchedEffect(eject) {
        val why = eject ?: return@LaunchedEffect
        RadioService.stop(context)
        n.go(Screen.Notice("무전이 꺼졌어요", why))
        RadioRuntime.consumeEject()
    }
    // Enabled only when backOf gives a screen; otherwise system back gets its default handling.
    BackHandler(enabled = backOf(current) != null) { n.back() }

    // Screen is matched exhaustively, so a new Screen type must get a branch here.
    when (current) {
        Screen.Nickname -> NicknameScreen(n)
        Screen.Recover -> RecoverScreen(n)
        is Screen.RecoveryCode -> RecoveryCodeScreen(n, current)
        Screen.Permissions -> PermissionsScreen(n)
        Screen.Home -> HomeScreen(n)
        Screen.Settings -> SettingsScreen(n)
        Screen.Create -> CreateScreen(n)
        is Screen.Join -> JoinScreen(n, current.code)
        is Screen.JoinPreview -> JoinPreviewScreen(n, current)
        is Screen.Scan -> ScanScreen(n, current)
        is Screen.Radio -> RadioScreen(n, current)
        is Screen.People -> PeopleScreen(
            current.id, current.name, store.serverUrl, store.deviceToken, store.deviceId, api,
            onBack = n::back,
            onInvite = { n.go(Screen.InviteManage(current.id, current.name, "people")) },
            onLeft = { RadioService.stop(context); n.go(Screen.Home) },
        )
        is Screen.InviteManage -> InviteManageScreen(
            onBack = n::back, label = current.name, token = store.deviceToken, base = store.serverUrl,
            channelId = current.id, api = api, onClose = { n.go(Screen.Radio(current.id, current.name)) },
        )
        is Screen.Notice -> NoticeScreen(current.title, current.detail) { n.go(Screen.Home) }
    }
}

@Composable
private fun Nav.Note() {
    // Shows the shared message only when it is not blank.
    if (message.value.isNotBlank()) Banner(message.value)
}

/** Registers (a blank [recovery]) or recovers this phone, then saves the session. */
private suspend fun Nav.register(busy: MutableState<Boolean>, name: String, recovery: String) {
    // busy stays true for the whole call and drops at the end, whichever way the call ends.
    busy.value = true
    message.value = ""
    // Both name and recovery code are trimmed before they are sent; a blank recovery code means a
    // new registration.
    runCatching { withContext(Dispatchers.IO) { registerIo(api, store, name.trim(), recovery.trim()) } }
        .onSuccess { device ->
            store.saveDevice(device)
            // Records consent to the current terms, so Legal.needsConsent no longer sends this
            // phone to Nickname at launch.
            store.agreed = Legal.CONSENT_VERSION
            go(
                when {
                    // A recovered phone goes straight Home and skips the code and permission
                    // screens.
                    recovery.isNotBlank() -> Screen.Home
                    // A new registration that returned a recovery code shows it once, then
                    // continues to Permissions.
                    device.recoveryCode.isNotBlank() -> Screen.RecoveryCode(device.recoveryCode, Screen.Permissions)
                    else -> Screen.Permissions
                }
            )
        }
        .onFailure { fail(it) }
    busy.value = false
}

@Composable
private fun NicknameScreen(n: Nav) {
    val scope = rememberCoroutineScope()
    // Starts from the stored nickname, which is empty on first run.
    var name by remember { mutableStateOf(n.store.nickname) }
    val busy = remember { mutableStateOf(false) }
    Page {
        Kicker("HearYu")
        Title("무전에서 쓸 이름")
        Text("같은 채널 사람들에게 이 이름이 보여요. 음성은 저장하지 않아요.", color = mute)
        // The name is cut to 20 characters as it is typed.
        Field(name, "예: 민지", "이름") { name = it.take(20) }
        n.Note()
        // The button is disabled while a request is running, so one tap cannot start a second
        // registration.
        PrimaryButton(if (busy.value) "등록 중" else "시작하기", enabled = name.isNotBlank() && !busy.value) {
            scope.launch { n.register(busy, name, "") }
        }
        Text("시작하면 아래 이용약관과 개인정보처리방침에 동의하게 돼요.", color = mute)
        Row {
            /**
             * Composable lambdas without captures, held once as singletons.
             */
            /**
             * Every value here captures nothing, so one instance serves every composition. A body that
             * reads a local, parameter or state cannot live here and must stay at its call site. RowScope
             * receivers let these fill Row-scoped content slots.
             */
            TextButton(onClick = { n.open(Legal.TERMS_URL) }) {
                Text("\uC774\uC6A9\uC57D\uAD00", color = cyan, fontSize = 16.sp)
            }
            TextButton(onClick = { n.open(Legal.PRIVACY_URL) }) {
                Text("\uAC1C\uC778\uC815\uBCF4\uCC98\uB9AC\uBC29\uCE68", color = cyan, fontSize = 16.sp)
            }
        }
        TextButton(onClick = { n.go(Screen.Recover) }) {
            Text("\uC804\uC5D0 \uC4F0\uB358 \uAE30\uAE30(\uBC29\uC7A5 \uAD8C\uD55C) \uBCF5\uAD6C\uD558\uAE30", color = cyan, fontSize = 16.sp)
        }
    }
}

@Composable
private fun RecoverScreen(n: Nav) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(n.store.nickname) }
    val busy = remember { mutableStateOf(false) }
    Page {
        /**
         * Several later labels repeat this exact body. Each is a separate value, so editing one leaves
         * the others unchanged.
         */
        TextButton(onClick = n::back) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Kicker("복구")
        Title("전에 쓰던 기기 복구")
        Text("적어 둔 복구 코드를 넣으면 방장 권한과 채널을 이 휴대폰으로 옮겨요.", color = mute)
        // The code is taken as typed; register() trims it.
        Field(code, "복구 코드", "복구 코드") { code = it }
        Field(name, "예: 민지", "이름") { name = it.take(20) }
        n.Note()
        // Recovery needs both a code and a name.
        PrimaryButton(
            if (busy.value) "복구 중" else "복구하기",
            enabled = code.isNotBlank() && name.isNotBlank() && !busy.value,
        ) { scope.launch { n.register(busy, name, code) } }
    }
}

@Composable
private fun RecoveryCodeScreen(n: Nav, s: Screen.RecoveryCode) = Page {
    Kicker("복구 코드")
    Title("이 코드를 적어 두세요")
    Text("휴대폰을 바꾸거나 앱을 지웠을 때 이 코드로 방장 권한을 되찾아요. 다시 보여 주지 않아요.", color = mute)
    Text(s.code, color = mint, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("recovery"))
    PrimaryButton("적어 뒀어요") { n.go(s.next) }
}

@Composable
private fun PermissionsScreen(n: Nav) {
    // The result is ignored; the screen moves on whether permission is granted or not.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Page {
        Kicker("권한")
        Title("마이크와 알림")
        Text("말하려면 마이크가, 무전이 켜져 있다고 알리려면 알림이 필요해요.", color = mute)
        TextButton(onClick = { ask.launch(Manifest.permission.RECORD_AUDIO) }) {
            Text("\uB9C8\uC774\uD06C \uD5C8\uC6A9\uD558\uB7EC \uAC00\uAE30", color = cyan, fontSize = 16.sp)
        }
        TextButton(onClick = { ask.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
            Text("\uC54C\uB9BC \uD5C8\uC6A9\uD558\uB7EC \uAC00\uAE30", color = cyan, fontSize = 16.sp)
        }
        PrimaryButton("홈으로") { n.go(Screen.Home) }
    }
}

@Composable
private fun HomeScreen(n: Nav) {
    // Null means still loading, which is kept apart from an empty list.
    var channels by remember { mutableStateOf<List<Api.Channel>?>(null) }
    // Loads once each time Home enters the composition.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadChannels(n.api, n.store) } }
            .onSuccess { channels = it }
            .onFailure { n.fail(it) }
    }
    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Kicker("HearYu")
                Title("내 채널")
            }
            TextButton(onClick = { n.go(Screen.Settings) }) {
                Text("\uC124\uC815", color = cyan, fontSize = 18.sp)
            }
        }
        n.Note()
        val list = channels
        when {
            list == null -> Text("채널을 불러오는 중", color = mute)
            list.isEmpty() -> Column {
                /**
                 * Two Texts with no layout wrapper: how they are arranged is decided by the slot that invokes
                 * this lambda.
                 */
                Text("\uC544\uC9C1 \uCC44\uB110\uC774 \uC5C6\uC5B4\uC694", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("\uB9CC\uB4E4\uAC70\uB098 \uCD08\uB300 \uCF54\uB4DC\uB85C \uB4E4\uC5B4\uC624\uC138\uC694. \uC74C\uC131\uC740 \uC800\uC7A5\uD558\uC9C0 \uC54A\uC544\uC694.", color = mute)
            }
            else -> list.forEach { ch ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surface)
                        .clickable { n.go(Screen.Radio(ch.id, ch.name)) }.padding(16.dp)
                ) {
                    Text(ch.name, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("${roleLabel(ch.role, false)} · ${ch.members}명", color = mute)
                }
            }
        }
        PrimaryButton("채널 만들기") { n.go(Screen.Create) }
        SecondaryButton("코드로 들어가기") { n.go(Screen.Join()) }
        SecondaryButton("QR 스캔") { n.go(Screen.Scan(false)) }
    }
}

@Composable
private fun CreateScreen(n: Nav) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Page {
        TextButton(onClick = n::back) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Kicker("새 채널")
        Title("채널 만들기")
        Field(name, "예: 등산 모임", "채널 이름") { name = it.take(30) }
        n.Note()
        // busy and the message are set before the coroutine starts, so a second tap finds the
        // button already disabled.
        PrimaryButton(if (busy.value) "만드는 중" else "만들기", enabled = name.isNotBlank() && !busy.value) {
            busy.value = true
            n.message.value = ""
            // The state objects are handed over so createChannelAndShow can update busy, the
            // screen and the message itself.
            scope.launch { createChannelAndShow(n.api, n.store, name.trim(), busy, n.screen, n.context, n.message) }
        }
    }
}

@Composable
private fun JoinScreen(n: Nav, start: String) {
    val scope = rememberCoroutineScope()
    // Keyed on start, so a new Join(code) resets the field to that code.
    var code by remember(start) { mutableStateOf(start) }
    var busy by remember { mutableStateOf(false) }
    Page {
        TextButton(onClick = n::back) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Kicker("초대 코드")
        Title("코드로 들어가기")
        OutlinedTextField(
            value = code, onValueChange = { v -> code = v.filter(Char::isDigit).take(6) },
            singleLine = true, modifier = Modifier.fillMaxWidth().testTag("code"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            label = {
                /**
                 * No fontSize, so the size comes from the surrounding text style.
                 */
                Text("6\uC790\uB9AC \uC22B\uC790", color = mute)
            },
        )
        n.Note()
        // Enabled only at exactly six digits.
        PrimaryButton(if (busy) "확인 중" else "확인", enabled = code.length == 6 && !busy) {
            busy = true
            // busy is reset after preview returns, whatever the outcome.
            scope.launch { n.preview(code); busy = false }
        }
        SecondaryButton("QR 스캔") { n.go(Screen.Scan(true)) }
    }
}

@Composable
private fun JoinPreviewScreen(n: Nav, s: Screen.JoinPreview) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    Page {
        TextButton(onClick = n::back) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Kicker("초대받은 채널")
        Title(s.name)
        // Only the text depends on approval; the button is the same in both cases.
        Text(if (s.approval) "방장이 수락해야 들어갈 수 있어요." else "들어가면 바로 무전을 들을 수 있어요.", color = mute)
        n.Note()
        PrimaryButton(if (busy.value) "들어가는 중" else "들어가기", enabled = !busy.value) {
            busy.value = true
            n.message.value = ""
            // As in CreateScreen, joinAndShow receives the states and updates busy, screen and
            // message itself.
            scope.launch { joinAndShow(n.api, n.store, s, busy, n.screen, n.context, n.message) }
        }
    }
}

/** Reads the QR code in [bitmap]; null when the picture holds none. */
internal fun readQr(bitmap: Bitmap): String? {
    // One ARGB int per pixel: width times height entries.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    return try {
        // TRY_HARDER trades speed for a more thorough search; any ReaderException (no code found,
        // bad checksum or bad format) gives null.
        QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: ReaderException) {
        null
    }
}

@Composable
private fun ScanScreen(n: Nav, s: Screen.Scan) {
    val scope = rememberCoroutineScope()
    // TakePicturePreview returns a small bitmap, or null when the user cancels.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val text = bitmap?.let(::readQr)
        // An invite link or the bare 6-digit code.
        val code = text?.let { PendingInvite.parse(Uri.parse(it).path) ?: it.trim().takeIf { t -> t.length == 6 && t.all(Char::isDigit) } }
        when {
            // Cancelled: nothing is shown.
            bitmap == null -> Unit
            text == null -> n.message.value = "QR 코드를 찾지 못했어요"
            code == null -> n.message.value = "HearYu 초대 QR이 아니에요"
            else -> scope.launch { n.preview(code) }
        }
    }
    Page {
        TextButton(onClick = n::back) { Text("뒤로", color = cyan) }
        Kicker("QR 스캔")
        Title("초대 QR 찍기")
        Text("상대 화면의 초대 QR을 사진으로 찍으면 코드를 읽어요.", color = mute)
        n.Note()
        PrimaryButton("사진 찍기") {
            n.message.value = ""
            // TakePicturePreview takes no input, so null is passed.
            camera.launch(null)
        }
        TextButton(onClick = { n.go(Screen.Join()) }) {
            Text("\uCF54\uB4DC \uC785\uB825\uC73C\uB85C", color = cyan)
        }
    }
}

@Composable
private fun RadioScreen(n: Nav, s: Screen.Radio) {
    // The engine owns this state; the screen only reads it.
    val ui by RadioRuntime.ui.collectAsStateWithLifecycle()
    val path by RadioRuntime.voicePath.collectAsStateWithLifecycle()
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The radio already on for this channel keeps running.
    LaunchedEffect(s.id) { if (RadioRuntime.channel?.first != s.id) startRadio(n.context, s) }
    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Stops the service before leaving, so no radio keeps running behind Home.
            TextButton(onClick = { RadioService.stop(n.context); n.go(Screen.Home) }) {
                Text("\uBB34\uC804 \uB044\uAE30", color = coral, fontSize = 18.sp)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { n.go(Screen.People(s.id, s.name)) }) {
                /**
                 * The two escapes form one surrogate pair, a single character. At 26.sp it is the largest text
                 * in this file.
                 */
                Text("\uD83D\uDC64", fontSize = 26.sp)
            }
        }
        Kicker(ui.channelName.ifBlank { s.name })
        Title(ui.copy.title)
        Text(ui.copy.detail, color = ink, fontSize = 18.sp)
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(surface)) {
            // The level is clamped to 0..1: 1.4 fills the bar and -0.2 leaves it empty.
            Box(Modifier.fillMaxWidth(ui.level.coerceIn(0f, 1f)).fillMaxHeight().background(mint))
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(220.dp).clip(CircleShape)
                    .background(if (ui.phase == Phase.TRANSMITTING) coral else mint)
                    .testTag("ptt").pointerInput(Unit) { PttPointerHandler.handle(this) },
                contentAlignment = Alignment.Center,
            ) { Text(ui.copy.pttLabel, color = onMint, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        }
        Text(ui.copy.hint, color = mute)
        if (ui.listenOnly) Text("방장이 듣기만 하도록 바꿔 두었어요.", color = amber)
        if (ui.speakerMuted) Text("지금 말하는 사람은 내 휴대폰에서 소리를 꺼 두었어요.", color = amber)
        if (path.isNotBlank()) Text(path, color = mute)
        if (ui.output.isNotBlank()) Text("출력: ${ui.output}", color = mute)
        // Output and receive changes go to RadioRuntime; the screen only reads the state it then
        // publishes.
        SecondaryButton("출력 바꾸기") { RadioRuntime.nextOutput() }
        SecondaryButton(if (ui.receivePaused) "듣기 다시 시작" else "듣기 멈추기") {
            RadioRuntime.setReceivePaused(!ui.receivePaused)
        }
        // Shown only while the engine reports the microphone as not granted.
        if (!ui.micGranted) SecondaryButton("마이크 허용하러 가기") { mic.launch(Manifest.permission.RECORD_AUDIO) }
    }
}

@Composable
private fun SettingsScreen(n: Nav) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState because saveNickname reads and writes it directly.
    val nick = remember { mutableStateOf(n.store.nickname) }
    var server by remember { mutableStateOf(n.store.serverUrl) }
    var cues by remember { mutableStateOf(n.store.cues) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // The same teardown as handleError's AUTH_REQUIRED branch, but without setting the shared
    // message.
    val onAuthLost = { RadioService.stop(n.context); n.store.clear(); n.go(Screen.Nickname) }
    Page {
        TextButton(onClick = n::back) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Title("설정")
        if (note.value.isNotBlank()) Banner(note.value)
        Field(nick.value, "예: 민지", "이름") { nick.value = it.take(20) }
        SecondaryButton("이름 저장") { scope.launch { saveNickname(n.api, n.store, nick, note, onAuthLost) } }
        Field(server, ServerEndpoint.PRODUCTION, "서버 주소") { server = it }
        // A rejected address keeps the stored one; only the note tells the user what happened.
        SecondaryButton("저장") {
            setSettingsNote(
                note,
                if (n.store.saveServerUrl(server)) "서버 주소를 저장했어요."
                else "이 주소는 쓸 수 없어요. https:// 주소를 넣어 주세요.",
            )
        }
        // The whole row is one toggle, and the Switch has no handler of its own, so a tap changes
        // cues only once.
        Row(
            Modifier.fillMaxWidth().toggleable(value = cues, role = Role.Switch) {
                cues = it
                // Saved for the next engine and also pushed to the one already running.
                n.store.cues = it
                RadioRuntime.setCues(it)
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("신호음", color = ink, fontSize = 16.sp)
                Text("말하기 시작과 끝을 짧은 소리로 알려요.", color = mute)
            }
            Switch(checked = cues, onCheckedChange = null)
        }
        SecondaryButton(if (busy.value) "받는 중" else "새 복구 코드 받기") {
            // The busy check ignores taps while a request is in flight.
            if (!busy.value) {
                setSettingsBusy(busy, true)
                scope.launch {
                    // The new code is shown once, and back from that screen returns to Settings.
                    requestRecoveryCode(n.api, n.store, busy, { n.go(Screen.RecoveryCode(it, Screen.Settings)) }, onAuthLost, note)
                }
            }
        }
        // Deletion only starts from the dialog's confirm button.
        SecondaryButton("이 기기 등록 지우기") { confirm = true }
        SecondaryButton("이용약관") { n.open(Legal.TERMS_URL) }
        SecondaryButton("개인정보처리방침") { n.open(Legal.PRIVACY_URL) }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    setSettingsBusy(busy, true)
                    scope.launch {
                        // On success the device is forgotten locally the same way as on
                        // AUTH_REQUIRED: radio stopped, session cleared, back to Nickname.
                        deleteAccountFlow(n.api, n.store, busy, {
                            RadioService.stop(n.context)
                            n.store.clear()
                            n.go(Screen.Nickname)
                        }, onAuthLost, note)
                    }
                }) {
                    Text("\uC9C0\uC6B0\uAE30", color = coral)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text("\uCDE8\uC18C", color = cyan)
                }
            },
            /**
             * No colour set, so it follows the surrounding content colour, unlike the labels that pin
             * cyan, coral or ink.
             */
            title = {
                Text("\uC774 \uAE30\uAE30 \uB4F1\uB85D\uC744 \uC9C0\uC6B8\uAE4C\uC694?")
            },
            text = {
                Text("\uBAA8\uB4E0 \uCC44\uB110\uC5D0\uC11C \uB098\uAC00\uACE0 \uC11C\uBC84\uC758 \uAE30\uAE30 \uC815\uBCF4\uAC00 \uC9C0\uC6CC\uC838\uC694. \uBC29\uC7A5\uC778 \uCC44\uB110\uC774 \uC788\uC73C\uBA74 \uBA3C\uC800 \uB118\uACA8\uC57C \uD574\uC694.")
            },
            containerColor = surface,
            titleContentColor = ink,
            textContentColor = ink,
        )
    }
}
