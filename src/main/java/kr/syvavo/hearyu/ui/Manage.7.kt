package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

@Composable
fun InviteManageScreen(
    onBack: () -> Unit, label: String, token: String, base: String,
    channelId: String, api: Api, onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var invite by remember { mutableStateOf<Api.Invite?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // On failure only the error is set and invite keeps its previous value. If the first load
    // fails, the loading text stays up beside the banner.
    suspend fun load() {
        runCatching {
            withContext(Dispatchers.IO) { api.invite(base, token, channelId) }
        }.onSuccess { invite = it }.onFailure { error = explainManage(it as Exception) }
    }

    fun rebuild() {
        // Clearing the error first means the banner only ever shows the latest failure.
        busy = true; error = null
        scope.launch {
            // Keeps the current approval setting. It is false while no invite has loaded yet.
            runCatching { api.createInvite(base, token, channelId, approval = invite?.approval == true) }
                .onSuccess { invite = it }
                .onFailure { error = explainManage(it as Exception) }
            busy = false
        }
    }

    // Keyed on channelId, so a new channel triggers a reload. The previous invite is not cleared,
    // so it stays on screen until the new load succeeds.
    LaunchedEffect(channelId) { load() }

    Column(
        modifier = Modifier.screenColumn().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(sp.stack),
    ) {
        TextButton(onClick = onBack) { Text("뒤로") }
        Kicker(label)
        Title("초대하기")

        Text("코드와 QR에는 비밀번호를 넣지 않아요.", color = mute)

        error?.let { Banner(it) }

        Spacer(Modifier.height(12.dp))

        when {
            // Invite is null only until the first successful load, since later failures never
            // reset it.
            invite == null -> Text("초대 코드를 불러오는 중", color = mute)
            else -> {
                // The QR falls back to the code when the invite has no link
                QrImage(invite!!.link.ifBlank { invite!!.code })
                Spacer(Modifier.height(8.dp))
                Text(
                    invite!!.code,
                    color = mint,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(expiryLine(invite!!.expiresAt), color = mute)

                Spacer(Modifier.height(12.dp))
                // Disabled while a request is in flight, because the invite shown may be about to
                // be replaced.
                PrimaryButton("공유하기", enabled = !busy) {
                    share(context, label, invite!!)
                }
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    if (busy) "재발급 중" else "코드 재발급",
                    onClick = ::rebuild,
                )

                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = invite!!.approval,
                        enabled = !busy,
                        role = Role.Switch,
                    ) {
                        busy = true; error = null
                        scope.launch {
                            runCatching {
                                // Here it is the requested new approval value from toggleable, not
                                // the current one.
                                api.rotateInvite(base, token, channelId, it)
                            }.onSuccess { invite = it }
                                .onFailure {
                                    error = "${explainManage(it as Exception)} 다시 만들어 주세요."
                                    // After a failed rotate, a fresh invite is requested and then
                                    // reloaded. If load fails too, its message replaces the
                                    // combined one above.
                                    runCatching { api.createInvite(base, token, channelId) }
                                        .onSuccess { invite = it }
                                    load()
                                }
                            // Busy is cleared only after the whole chain finishes, including the
                            // fallback create and the reload.
                            busy = false
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("새 참가자는 방장 승인 후 입장", color = ink, fontSize = 16.sp)
                        Text("켜면 대기 목록에서 수락하거나 거절해요.", color = mute)
                    }
                    // Taps are handled by the row's toggleable
                    Switch(checked = invite!!.approval, onCheckedChange = null)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onClose) { Text("방으로") }
    }
}
