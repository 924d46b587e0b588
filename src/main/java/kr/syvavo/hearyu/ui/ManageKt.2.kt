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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kr.syvavo.hearyu.data.Api

// Body of the people screen: the header row, the member list, the pending-approval
// cards and the channel action buttons.
@Composable
private fun PeopleContent(
    kicker: String,
    me: Api.Member?,
    canManage: Boolean,
    onInvite: () -> Unit,
    canDeleteChannel: Boolean,
    onBack: () -> Unit,
    banner: MutableState<String?>,
    members: MutableState<List<Api.Member>>,
    myId: String?,
    activeIds: State<Set<String>>,
    selectedMember: MutableState<Api.Member?>,
    pendings: MutableState<List<Api.Pending>>,
    scope: CoroutineScope,
    api: Api,
    host: String,
    token: String,
    channelId: String,
    busy: MutableState<Boolean>,
    deleteStep: MutableState<Int>,
    confirmLeave: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack) { Text("\ub4a4\ub85c") }
        Spacer(Modifier.weight(1f))
    }
    Kicker(kicker)
    Title("\ucc38\uac00\uc790")
    Text(
        me?.let { "\ub098\ub294 " + roleLabel(it.role, it.listenOnly) } ?: "\ucc38\uac00\uc790 \ubaa9\ub85d",
        color = mute
    )
    banner.value?.let { Banner(it) }
    Spacer(Modifier.height(8.dp))
    // An empty member list is shown as still loading, and the loop below then draws nothing.
    if (members.value.isEmpty()) {
        Text("\ubd88\ub7ec\uc624\ub294 \uc911", color = mute)
    }
    for (member in members.value) {
        Spacer(Modifier.height(8.dp))
        // Only other members can be acted upon, and only once we know who we are.
        val canAct = me != null && member.id != myId
        val active = activeIds.value.contains(member.id)
        // Keyed on the member so each row keeps a stable click lambda across recompositions and
        // gets a fresh one when that member's data changes.
        val onClick: () -> Unit = remember(member) { { selectedMember.value = member } }
        MemberRow(member, canAct, active, onClick)
    }

    // Pending approvals show only to managers, and the whole section is hidden when none are
    // pending.
    if (canManage && pendings.value.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text(
            "\uc2b9\uc778 \ub300\uae30",
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        for (pending in pendings.value) {
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(surface)
                    .padding(16.dp)
            ) {
                Text(
                    pending.nickname,
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("\uc0c8 \ucc38\uac00\uc790", color = mute)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only plain values are keys. The MutableState holders are read inside the
                    // lambda, so a click sees their current values even without a key.
                    val onApprove: () -> Unit = remember(scope, api, host, token, channelId, myId, pending) {
                        {
                            // Approve and reject go through the same runner with the same busy,
                            // banner, member and pending state; only the api call inside differs.
                            runPeopleAction(scope, busy, banner, api, host, token, channelId, members, myId, pendings) {
                                api.approve(host, token, channelId, pending.id)
                            }
                        }
                    }
                    TextButton(onClick = onApprove) { Text("\uc2b9\uc778") }
                    val onReject: () -> Unit = remember(scope, api, host, token, channelId, myId, pending) {
                        {
                            runPeopleAction(scope, busy, banner, api, host, token, channelId, members, myId, pendings) {
                                api.reject(host, token, channelId, pending.id)
                            }
                        }
                    }
                    TextButton(onClick = onReject) { Text("\uac70\uc808") }
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    if (canManage) {
        // Invite is disabled while an action is busy; the delete and leave buttons below are not.
        PrimaryButton("\ucd08\ub300\ud558\uae30", enabled = !busy.value, onClick = onInvite)
        Spacer(Modifier.height(8.dp))
    }
    // Delete replaces leave for those who may delete. Leave needs a known current member.
    if (canDeleteChannel) {
        // Only moves to the first delete step; no delete call is made here.
        val onDelete: () -> Unit = remember { { deleteStep.value = 1 } }
        SecondaryButton("\ucc44\ub110 \uc0ad\uc81c", onClick = onDelete)
    } else if (me != null) {
        // Only raises the confirmation flag; leaving happens elsewhere.
        val onLeave: () -> Unit = remember { { confirmLeave.value = true } }
        SecondaryButton("\ucc44\ub110 \ub098\uac00\uae30", onClick = onLeave)
    }
}
