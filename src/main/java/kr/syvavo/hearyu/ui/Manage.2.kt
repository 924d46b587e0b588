package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kr.syvavo.hearyu.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 채널 관리 — 멤버 목록(누구나), 설정 수정·멤버 추방·입장 요청 처리(권장·관리자). */
@Composable
fun PeopleScreen(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    myId: String,
    onLeft: () -> Unit,
    onChat: () -> Unit,
    blinkRecent: Boolean,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var members by remember { mutableStateOf<List<Api.Member>>(emptyList()) }
    var pending by remember { mutableStateOf<List<Api.Pending>>(emptyList()) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Null until the first member list arrives, so the admin cards stay hidden until then.
    val me = members.find { it.id == myId }
    val isAdmin = me?.role == "owner" || me?.role == "admin"

    // 멤버 목록을 다시 받고, 방금 받은 목록에서 내가 권장·관리자일 때만 입장 요청을 가져온다.
    suspend fun reload() {
        val listed = runCatching { withContext(Dispatchers.IO) { api.members(base, token, channelId) } }
            .onSuccess { members = it }
            .onFailure { note = explainManage(it as Exception) }
        val mine = listed.getOrNull()?.find { it.id == myId }
        // Checks the list just fetched, not isAdmin, which still holds the role from the last
        // composition. A failed member fetch leaves mine null, so pending is cleared.
        if (mine?.role != "owner" && mine?.role != "admin") {
            pending = emptyList()
            return
        }
        // A failed request-list fetch sets no note and keeps the previous pending list.
        runCatching { withContext(Dispatchers.IO) { api.pending(base, token, channelId) } }
            .onSuccess { pending = it }
    }

    // Drops a tap while another action runs, so each action runs one at a time.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        note = null
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { block() } }
            // busy clears before reload, so buttons are enabled again while the lists refresh.
            busy = false
            // The lists reload only on success. A failure shows a note and keeps the shown lists.
            result
                .onSuccess { reload() }
                .onFailure { note = explainManage(it as Exception) }
        }
    }

    // Keyed on channelId, so switching channels reloads both lists. busy keeps buttons disabled
    // during this first load.
    LaunchedEffect(channelId) {
        busy = true
        reload()
        busy = false
    }

    Column(modifier.fillMaxSize()) {
        // ── 헤더 — 대화로 돌아가고 채널을 떠난다.
        AppTopBar(
            title = "$channelId 대화방 관리",
            blinkRecent = blinkRecent,
            onBack = onChat,
            recentGlyph = "💬",
            actions = {
                OutlinedButton(
                    onClick = { run { api.leave(base, token, channelId) }; onLeft() }, enabled = !busy,
                    modifier = Modifier.padding(horizontal = space1)
                ) { Text("나가기", color = poppy) }
            },
        )

        // Items are laid out only as they scroll into view. Each card is a separate item so the
        // admin cards can be left out.
        LazyColumn(
            Modifier


                .padding(horizontal = space3, vertical = space2),
            verticalArrangement = Arrangement.spacedBy(space2),
        ) {
            // ── 채널 설정 — 권장·관리자만.
            if (isAdmin) item {
                ManageCard("채널 설정", Icons.Outlined.Settings) {
                    // Keyed on channelId so typed values don't carry over to another channel.
                    var sub by remember(channelId) { mutableStateOf("") }
                    var pass by remember(channelId) { mutableStateOf("") }
                    LabeledField(sub, { sub = it }, "새 제목", "바꿀 제목 (권장·관리자)")
                    PasswordField(pass, { pass = it }, "새 비밀번호", "바꿀 비밀번호 (권장·관리자)", imeAction = ImeAction.Send, onImeAction = {})
                    // sub and pass are sent as typed, including when either is empty.
                    PrimaryAction(
                        "설정 수정", busy,
                        Modifier.padding(top = space1),
                        icon = Icons.Outlined.Save,
                    ) { run { api.setConfig(base, token, channelId, sub, pass) } }
                }
            }

            // ── 참여자 — 긴 이름은 가로로 스크롤해 읽는다.
            item {
                ManageCard("참여자(${members.size}명)", Icons.Outlined.Group) {
                    members.forEach { entry ->
                        val sub = when (entry.role) {
                            "owner" -> "권장자"
                            "admin" -> "관리자"
                            else -> "멤버"
                        }
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(vertical = space1),
                        ) {
                            // weight(1f) lets the name take the leftover width while the role
                            // label keeps its size.
                            LongName(entry.id, modifier = Modifier.weight(1f).padding(end = space2))
                            Text(
                                sub, style = softNote.copy(color = clay),
                                modifier = Modifier.padding(horizontal = space1),
                            )
                        }
                    }
                }
            }

            // ── 입장 요청 — 권장·관리자만.
            if (isAdmin) item {
                ManageCard("입장 요청 (${pending.size}건)", Icons.Outlined.PersonAdd) {
                    if (pending.isEmpty()) {
                        Text("대기 중인 요청 없음", style = softHint)
                    } else pending.forEach { request ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Starts as the requester's id. It is keyed by request.id so each row
                            // keeps its own edit across reloads.
                            var nick by remember(request.id) { mutableStateOf(request.id) }
                            OutlinedTextField(
                                nick, { nick = it }, modifier = Modifier.weight(1f),
                                singleLine = true, label = { Text("닉네임", style = softNote) },
                                textStyle = typography.bodySmall,
                            )
                            // "member" and "desk_manager" are the role strings sent with the
                            // approval. Only the nickname differs between rows.
                            TextButton(onClick = {
                                run { api.approve(base, token, channelId, request.id, nick, "member") }
                            }) { Text("승인", style = softNote.copy(color = slateD)) }
                            TextButton(onClick = {
                                run { api.approve(base, token, channelId, request.id, nick, "desk_manager") }
                            }) { Text("데스크장 승인", style = softNote.copy(color = slateD)) }
                            TextButton(onClick = {
                                run { api.deny(base, token, channelId, request.id) }
                            }) { Text("거절", style = softNote.copy(color = gama)) }
                        }
                        // An empty message adds no line under the row.
                        if (request.message.isNotEmpty()) {
                            Text("\"${request.message}\"", style = softNote, modifier = Modifier.padding(start = space2))
                        }
                    }
                }
            }

            // ── 멤버 추방 — 권장·관리자만.
            if (isAdmin) {
                // Excludes me and every owner, so an admin can still kick another admin. The card
                // is dropped when nobody is left.
                val targets = members.filter { it.id != myId && it.role != "owner" }
                if (targets.isNotEmpty()) item {
                    ManageCard("멤버 추방", Icons.Outlined.PersonRemove) {
                        Text("즉시 퇴장 + 재입장 차단", style = softHint, modifier = Modifier.padding(bottom = space1))
                        targets.forEach { target ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Owners never reach here, so every other role reads as member.
                                val role = if (target.role == "admin") "관리자" else "멤버"
                                Text("${target.id}($role)", style = typography.bodyMedium, modifier = Modifier.weight(1f))
                                TextButton(onClick = {
                                    run { api.kick(base, token, channelId, target.id) }
                                }) { Text("추방", color = poppy) }
                            }
                        }
                    }
                }
            }

            item { CaptionError(note) }
        }
    }
}

/** 매니지먼트 카드 — 아이콘이 붙은 제목, 그 아래 안내문이나 입력 줄. */
@Composable
private fun ManageCard(
    title: String,
    icon: ImageVector,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The body lambda runs in this Column, so its lines stack under the title row.
    Column(
        Modifier
            .fillMaxWidth()
            .softCard(lilac, shape = RoundedCornerShape(largeRadius))
            .padding(space2),
    ) {
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = slateD, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(space1))
            Text(title, style = softLabel)
        }
        body()
    }
}
