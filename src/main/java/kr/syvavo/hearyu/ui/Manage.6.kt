package kr.syvavo.hearyu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

@Composable
fun InviteManageScreen(channelId: String, channelName: String, base: String, token: String, api: Api, onBack: () -> Unit, onRadio: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var invite by remember { mutableStateOf<Api.Invite?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Fetches the channel's invite; a failure is shown as a note.
    suspend fun load() {
        // Only the first invite is used; an empty list leaves the invite null.
        runCatching { api.listInvites(base, token, channelId) }
            .onSuccess { list -> invite = list.firstOrNull() }
            .onFailure { note = loadNote(it) }
    }

    // Reloads whenever the channel changes.
    LaunchedEffect(channelId) { load() }

    // Copied into a local val so the null check below smart-casts; the delegated var cannot be.
    val current = invite
    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←", color = ink) }
            Text(channelName, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onRadio) { Text("라디오", color = ink) }
        }
        Section(
            "초대 링크",
            sub = "사람이 들어올 수 있는 채널에만 생깁니다. 끊으면 새 초대 링크가 다시 생성되며 이전 링크는 즉시 무효됩니다.",
        ) {
            note?.let { NoteBox { Text(it, color = mute, fontSize = 14.sp) } }
            // While no invite is loaded, only this text shows and the rest of the section is
            // skipped.
            if (current == null) {
                Text("초대 링크를 만드는 중...", color = mute, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                return@Section
            }
            // Keyed on the invite id, so a new invite drops the previous invite's link.
            var link by remember(current.id) { mutableStateOf<String?>(null) }
            // Kept as a Result keyed on the token, so an unwrap failure can be shown as its
            // message.
            val unwrapResult = remember(current.token) { runCatching { unwrapInvite(current.token) } }
            val pair = unwrapResult.getOrNull()
            LaunchedEffect(current.id) {
                link = null
                // A token that unwraps to a pair is shown directly. Only otherwise is it wrapped
                // on the IO dispatcher into a link.
                if (pair != null) return@LaunchedEffect
                withContext(Dispatchers.IO) {
                    runCatching { wrapInvite(base, current.token) }
                }.onSuccess { link = it }
            }
            val err = if (pair == null) unwrapResult.exceptionOrNull() else null
            Row(verticalAlignment = Alignment.CenterVertically) {
                Badge("사용 가능")
                Spacer(Modifier.width(8.dp))
                Text("${current.usesCount} 명 참여", color = mute, fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Shows the pair as base and key, else the link, else the unwrap error, else a waiting
            // text.
            Text(
                if (pair != null) "${pair.first}\n키: ${pair.second}"
                else link ?: err?.message ?: "초대 링크 해독 중...",
                color = mono, fontSize = 12.sp, lineHeight = 18.sp,
            )
            Button(
                onClick = {
                    val text = pair?.let { (b, t) -> wrapInvite(b, t) } ?: link ?: current.token
                    val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clip.setPrimaryClip(ClipData.newPlainText("hearyu privacy invite", text))
                },
                modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = panel2, contentColor = ink),
                enabled = !busy,
            ) { Text("복사") }
            // Deletes the current invite, then creates one. A failed delete is noted but creation
            // still runs; the note clears only when creation succeeds. While busy, both buttons
            // are disabled.
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        runCatching { api.deleteInvite(base, token, channelId, current.id) }
                            .onFailure { note = loadNote(it) }
                        runCatching { api.createInvite(base, token, channelId) }
                            .onSuccess { created -> invite = created; note = null }
                            .onFailure { note = loadNote(it) }
                        busy = false
                    }
                },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = ink),
                enabled = !busy,
            ) { Text(if (busy) "재생성 중..." else "끊고 새로 만들기") }
        }
    }
}

@Composable
private fun Badge(label: String) {
    Text(
        label, color = onMint, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(mint)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
private fun ConfirmDialog(title: String, body: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside and pressing cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onConfirm) { Text(confirm, color = coral) } },
        dismissButton = { TextButton(onDismiss) { Text("취소") } },
        containerColor = surface,
        titleContentColor = ink,
        textContentColor = mute,
    )
}
