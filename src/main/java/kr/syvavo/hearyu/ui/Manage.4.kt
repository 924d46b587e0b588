package kr.syvavo.hearyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.syvavo.hearyu.data.Api


private fun onActionPrimary(
    member: Api.Member,
    actionMember: MutableState<Api.Member?>,
    menuMember: MutableState<Api.Member?>
) {
    // The action target is set before the menu closes; both point at the same member.
    setActionMember(actionMember, member)
    setMenuMember(menuMember, null)
}

private fun onActionSecondary(
    member: Api.Member,
    pickedMember: MutableState<Api.Member?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    restricted: MutableState<Boolean>,
    restrictedUntil: String?,
    serverNow: MutableState<Long?>
) {
    // The lambda captures the member parameter, so clearing the picked state first doesn't change
    // which member is acted on.
    setPickedMember(pickedMember, null)
    runPeopleAction(
        scope,
        busy,
        message,
        api,
        slug,
        code,
        token,
        restricted,
        restrictedUntil,
        serverNow,
        { performAction(api, slug, code, token, member) }
    )
}

private fun onActionTertiary(
    member: Api.Member,
    actionMember: MutableState<Api.Member?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    restricted: MutableState<Boolean>,
    restrictedUntil: String?,
    serverNow: MutableState<Long?>
) {
    // The lambda holds the member itself, so the action state can be cleared before the action
    // runs.
    setActionMember(actionMember, null)
    runPeopleAction(
        scope,
        busy,
        message,
        api,
        slug,
        code,
        token,
        restricted,
        restrictedUntil,
        serverNow,
        { performAction(api, slug, code, token, member) }
    )
}

private fun onSubmitReason(
    member: Api.Member,
    reason: String,
    memo: String,
    reasonMember: MutableState<Api.Member?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: Api,
    slug: String,
    code: String,
    token: String
) {
    // The reason dialog closes first, so a tap while busy still closes it but sends nothing.
    setReasonMember(reasonMember, null)
    if (isBusy(busy)) return
    // Busy is set before the launch, so a repeat tap returns early instead of sending twice.
    setBusy(busy, true)
    // The old message is cleared so the previous result doesn't show while this request runs.
    setMessage(message, null)
    scope.launch {
        submitReason(api, slug, code, token, member, reason, memo, busy, message)
    }
}

private fun onInvite(
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    role: String,
    message: MutableState<String?>,
    loadPeople: suspend () -> Unit
) {
    setSheetOpen(sheetOpen, false)
    setBusy(busy, true)
    scope.launch {
        sendInvite(api, slug, code, token, role, busy, loadPeople, message)
    }
}

private fun onRefresh(
    scope: CoroutineScope,
    tabState: MutableState<Int>,
    busy: MutableState<Boolean>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    loadPeople: suspend () -> Unit,
    message: MutableState<String?>
) {
    // The view returns to the first tab before the reload starts.
    setTab(tabState, 0)
    setBusy(busy, true)
    scope.launch {
        refreshPeople(api, slug, code, token, busy, loadPeople, message)
    }
}

/** 내가 대상 멤버를 관리할 수 있는지 판단한다. 소유자는 모두를, 관리자는 일반 멤버만 관리할 수 있다. */
private fun canManage(me: Api.Member?, target: Api.Member): Boolean {
    // No one manages themselves or an owner, and a null viewer manages no one.
    if (me == null || target.id == me.id || target.role == "owner") return false
    // Owners manage every other non-owner, including admins.
    if (me.role == "owner") return true
    // Admins manage only plain members; any other role gets false.
    return me.role == "admin" && target.role == "member"
}

@Composable
private fun MemberRow(
    member: Api.Member,
    showMenu: Boolean,
    muted: Boolean,
    onMenu: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight takes the leftover width, which keeps the menu button at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(member.nickname, color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Badge(roleLabel(member.role, member.listenOnly))
                Text(
                    if (member.online) "연결됨" else "끊김",
                    color = if (member.online) mint else mute,
                    fontSize = 14.sp
                )
                if (muted) Text("소리 끔", color = amber, fontSize = 14.sp)
            }
        }
        // The menu button appears only when showMenu is true.
        if (showMenu) {
            // The label includes the nickname so screen readers can tell one row's menu from
            // another.
            TextButton(
                onClick = onMenu,
                modifier = Modifier.semantics { contentDescription = "${member.nickname} 메뉴" }
            ) {
            }
        }
    }
}
