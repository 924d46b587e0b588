/*
 * Builds the Compose screens for a channel's member list and its invite, plus a plain notice page.
 * PeopleScreen keeps all of its screen state in remembered MutableState holders and hands them to
 * PeopleContent, infoBody and the action helpers, which write to them; putting a member into one
 * of the dialog states is what opens that dialog. Member actions go through runPeopleAction, which
 * allows one call at a time through a shared busy flag, runs the call on the IO dispatcher and
 * then reloads through reloadMembers. The list also reloads on entry, whenever the radio's
 * membership epoch changes, and every three seconds. Server errors become Korean sentences through
 * explainManage.
 */
package kr.syvavo.hearyu.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.take
import kotlin.text.trim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.SessionStore
import kr.syvavo.hearyu.radio.RadioRuntime
import kr.syvavo.hearyu.radio.RadioService

/**
 * Each pair maps the reason code passed to ReportDialog's onSend (first) to the label shown beside
 * its radio button (second); the list order is the order of the buttons on screen.
 */
private val reportReasons = listOf(
    "abuse" to "욕설·괴롭힘",
    "sexual" to "음란하거나 불쾌한 말",
    "impersonation" to "사칭·사기",
    "illegal" to "불법 행위",
    "other" to "그 밖의 문제",
)

/** 멤버 역할을 사람이 읽는 라벨로 바꾼다. listenOnly이면 방장이 아닐 때 청취 전용을 함께 표시한다. */
fun roleLabel(role: String, listenOnly: Boolean): String = when (role) {
    "owner" -> "방장"
    "admin" -> if (listenOnly) "부방장 · 청취 전용" else "부방장"
    else -> if (listenOnly) "청취 전용" else "참가자"
}

/**
 * Turns a failed call into a Korean sentence for the banner or error line. Only an ApiException
 * carries a code. Any other exception gives a null code and falls to the last branch, and so does
 * an unknown code. For example, an ApiException with code "CHANNEL_FULL" gives the full-channel
 * sentence, while an IOException gives the cannot-connect sentence.
 */
internal fun explainManage(e: Exception): String {
    val code = (e as? ApiException)?.code
    return when (code) {
        "NO_PERMISSION" -> "이 작업을 할 권한이 없어요."
        "OWNER_MUST_TRANSFER" -> "방장은 먼저 방장을 넘기거나 채널을 삭제해야 나갈 수 있어요."
        "JOIN_PENDING" -> "방장 승인을 기다리고 있어요."
        "CHANNEL_FULL" -> "채널 정원이 찼어요."
        "INVITE_INVALID" -> "초대가 없거나 만료됐어요."
        "INVITE_BLOCKED" -> "이 코드로는 다시 들어올 수 없어요. 새 초대가 필요해요."
        "RATE_LIMIT" -> "너무 자주 보냈어요. 잠시 후 다시 해 주세요."
        "AUTH_REQUIRED" -> "이 기기 등록이 바뀌었어요. 홈에서 다시 등록해 주세요."
        else -> "서버에 연결하지 못했어요."
    }
}

// Member list of a channel, with the member info, report, kick, host handover,
// delete and leave dialogs.
@Composable
fun PeopleScreen(channelId: String, channelName: String, base: String, token: String, myId: String, api: Api, onBack: () -> Unit, onInvite: () -> Unit, onLeft: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Banner text for the whole screen; null hides it. The action helpers clear it before a call
    // and set it from explainManage when the call fails.
    val noteState = remember { mutableStateOf<String?>(null) }
    val membersState = remember { mutableStateOf<List<Api.Member>>(emptyList()) }
    val pendingState = remember { mutableStateOf<List<Api.Pending>>(emptyList()) }
    // infoState, kickState, transferState and reportState each hold the member a dialog is about.
    // A non-null value shows that dialog below, and setting it back to null closes it.
    val infoState = remember { mutableStateOf<Api.Member?>(null) }
    val kickState = remember { mutableStateOf<Api.Member?>(null) }
    val transferState = remember { mutableStateOf<Api.Member?>(null) }
    // Drives the two-step delete confirmation: 0 shows nothing, 1 shows the first question, 2
    // shows the final one.
    val dialogState = remember { mutableStateOf(0) }
    val leaveState = remember { mutableStateOf(false) }
    val reportState = remember { mutableStateOf<Api.Member?>(null) }
    // The busy flag shared by every action helper. While it is true, runPeopleAction drops new
    // taps and the invite button is disabled.
    val extraState = remember { mutableStateOf(false) }
    // Each change of this epoch value restarts the first LaunchedEffect below, so the list reloads
    // at once instead of waiting for the next poll.
    val epochState = RadioRuntime.membershipEpoch.collectAsStateWithLifecycle()
    // Set of member ids muted on this device. It feeds the row markers and the mute toggle in the
    // member menu.
    val mutedState = RadioRuntime.muted.collectAsStateWithLifecycle()
    val myMember = membersState.value.firstOrNull { member ->
        member.id == myId
    }
    // editMode is true for owner or admin and shows the invite button and the pending-approval
    // cards. ownerMode alone unlocks channel deletion and the handover and admin-role actions in
    // the member menu.
    val ownerMode = myMember?.role == "owner"
    val editMode = ownerMode || myMember?.role == "admin"

    // Keyed on both channel id and epoch, so it runs on entry and again after each epoch change; a
    // reload still running is cancelled when a key changes.
    LaunchedEffect(key1 = channelId, key2 = epochState.value) {
        reloadMembers(api, base, token, channelId, membersState, noteState, myId, pendingState)
    }
    // Keyed on the channel id only, so the polling loop keeps running across epoch changes. It
    // stops when the screen leaves composition or the channel id changes.
    LaunchedEffect(key1 = channelId) {
        // Refreshes the member list every 3 seconds while the screen is shown.
        while (true) {
            delay(timeMillis = 3000L)
            reloadMembers(api, base, token, channelId, membersState, noteState, myId, pendingState)
        }
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The page is drawn first and the dialogs after it in the same Box, each one only while
        // its state is set.
        Page(content = {
            PeopleContent(channelName, myMember, editMode, onInvite, ownerMode, onBack, noteState, membersState, myId, mutedState, infoState, pendingState, scope, api, base, token, channelId, extraState, dialogState, leaveState)
        })
        // Copied into a local val because a MutableState value cannot be smart-cast; the dialog
        // below uses it as non-null.
        val infoMember = infoState.value
        if (infoMember != null) {
            AlertDialog(
                onDismissRequest = {
                    infoState.value = null
                },
                confirmButton = {
                    TextButton(
                        content = {
                            infoCloseLabel()
                        },
                        onClick = {
                            infoState.value = null
                        },
                    )
                },
                title = {
                    Text(text = infoMember.nickname)
                },
                text = {
                    infoBody(myMember, infoMember, mutedState, context, ownerMode, scope, api, base, token, channelId, myId, infoState, noteState, reportState, kickState, extraState, membersState, pendingState, transferState)
                },
                containerColor = surface,
                titleContentColor = ink,
                textContentColor = ink,
            )
        }
        // Sending goes through onSubmitReason, which closes this dialog at once and posts the
        // report in the background.
        val reportMember = reportState.value
        if (reportMember != null) {
            ReportDialog(nickname = reportMember.nickname, onDismiss = {
                reportState.value = null
            }, onSend = submitReport@{ reason, detail ->
                onSubmitReason(reportMember, reason, detail, reportState, scope, extraState, noteState, api, base, token, channelId)
            })
        }
        val kickTarget = kickState.value
        if (kickTarget != null) {
            AlertDialog(
                onDismissRequest = {
                    kickState.value = null
                },
                confirmButton = {
                    TextButton(
                        content = {
                            kickConfirmLabel()
                        },
                        onClick = click@{
                            // kickMember clears kickState first, which closes this dialog, then
                            // runs the removal through runPeopleAction; a tap while busy is
                            // dropped, and success reloads the list.
                            kickMember(kickTarget, kickState, api, base, token, channelId, scope, extraState, noteState, membersState, myId, pendingState)
                        },
                    )
                },
                dismissButton = {
                    TextButton(
                        content = {
                            kickDismissLabel()
                        },
                        onClick = {
                            kickState.value = null
                        },
                    )
                },
                title = {
                    Text(text = kickTarget.nickname + "\ub2d8\uc744 \ub0b4\ubcf4\ub0bc\uae4c\uc694?")
                },
                text = {
                    kickNotice()
                },
                containerColor = surface,
                titleContentColor = ink,
                textContentColor = mute,
            )
        }
        // Handover dialog. Confirming goes through transferOwner, which works like kickMember but
        // calls makeOwner. After success the reload brings my new role, and ownerMode is
        // recomputed from that list.
        val transferTarget = transferState.value
        if (transferTarget != null) {
            AlertDialog(
                onDismissRequest = {
                    transferState.value = null
                },
                confirmButton = {
                    TextButton(
                        content = {
                            transferConfirmLabel()
                        },
                        onClick = click@{
                            transferOwner(transferTarget, transferState, api, base, token, channelId, scope, extraState, noteState, membersState, myId, pendingState)
                        },
                    )
                },
                dismissButton = {
                    TextButton(
                        content = {
                            transferDismissLabel()
                        },
                        onClick = {
                            transferState.value = null
                        },
                    )
                },
                title = {
                    Text(text = transferTarget.nickname + "\ub2d8\uc5d0\uac8c \ubc29\uc7a5\uc744 \ub118\uae38\uae4c\uc694?")
                },
                text = {
                    transferNotice()
                },
                containerColor = surface,
                titleContentColor = ink,
                textContentColor = mute,
            )
        }
        // Deleting the channel asks twice: step 1, then step 2.
        val dialogValue = dialogState.value
        // Step 1 only moves on to step 2; nothing is sent until the second confirmation.
        // Dismissing either step resets the value to 0.
        if (dialogValue == 1) {
            ConfirmDialog(title = "\ucc44\ub110\uc744 \uc0ad\uc81c\ud560\uae4c\uc694?", body = "\ubaa8\ub4e0 \ucc38\uac00\uc790\uac00 \ub098\uac11\ub2c8\ub2e4.", confirm = "\ub2e4\uc74c", onConfirm = {
                dialogState.value = 2
            }, onDismiss = {
                dialogState.value = 0
            })
        } else if (dialogValue == 2) {
            // deleteChannel also resets dialogState to 0 before the request starts, so the dialog
            // is gone while the call is in flight.
            ConfirmDialog("\uc815\ub9d0 \uc0ad\uc81c\ud560\uae4c\uc694?", "\uc774 \uc791\uc5c5\uc740 \ub418\ub3cc\ub9b4 \uc218 \uc5c6\uc5b4\uc694.", "\uc0ad\uc81c", onConfirm = {
                // The radio goes off first: the server closes its socket before it answers, and that
                // ejection must not take the screen away before onLeft runs.
                RadioService.stop(context)
                deleteChannel(scope, dialogState, extraState, api, base, token, channelId, onLeft, noteState)
            }, onDismiss = {
                dialogState.value = 0
            })
        }
        // Leaving stops the radio before the request, in the same order as deletion. leaveChannel
        // closes this dialog and sets busy before it launches the call.
        if (leaveState.value) {
            ConfirmDialog("\ucc44\ub110\uc5d0\uc11c \ub098\uac08\uae4c\uc694?", "\ub2e4\uc2dc \ub4e4\uc5b4\uc624\ub824\uba74 \ucd08\ub300\uac00 \ud544\uc694\ud574\uc694.", "\ub098\uac00\uae30", onConfirm = {
                RadioService.stop(context)
                leaveChannel(scope, leaveState, extraState, api, base, token, channelId, myId, onLeft, noteState)
            }, onDismiss = {
                leaveState.value = false
            })
        }
    }
}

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
    // Header row. Both buttons call onBack, and the weighted Spacer pushes the second one to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack) { Text("\ub4a4\ub85c") }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onBack) {
            Text("\uBB34\uC804", color = cyan)
        }
    }
    // kicker receives the channel name from PeopleScreen.
    Kicker(kicker)
    Title("\ucc38\uac00\uc790")
    // Shows my role through roleLabel once my entry is known, and a generic heading before that.
    Text(
        me?.let { "\ub098\ub294 " + roleLabel(it.role, it.listenOnly) } ?: "\ucc38\uac00\uc790 \ubaa9\ub85d",
        color = mute
    )
    banner.value?.let { Banner(it) }
    Spacer(Modifier.height(8.dp))
    // An empty list shows a loading line. A failed load leaves the list as it was, so this line
    // stays after a failed first load, with the error banner above it.
    if (members.value.isEmpty()) {
        Text("\ubd88\ub7ec\uc624\ub294 \uc911", color = mute)
    }
    for (member in members.value) {
        Spacer(Modifier.height(8.dp))
        // Only other members can be acted upon, and only once we know who we are.
        val canAct = me != null && member.id != myId
        // activeIds is the device-only muted set passed from PeopleScreen, so active marks the
        // rows this device has muted.
        val active = activeIds.value.contains(member.id)
        // Keyed on the member object. A new object from a reload gives a new lambda that selects
        // the current data, and selecting opens the info dialog in PeopleScreen.
        val onClick: () -> Unit = remember(member) { { selectedMember.value = member } }
        MemberRow(member, canAct, active, onClick)
    }

    // Cards show only for owner or admin. reloadMembers already empties the pending list for other
    // roles, and while my entry is unknown canManage is false, so no cards show then either.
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
                    // busy, banner, members and pendings are not keys. PeopleScreen remembers
                    // them, so they stay the same objects; only a change in the listed keys
                    // rebuilds the lambda.
                    val onApprove: () -> Unit = remember(scope, api, host, token, channelId, myId, pending) {
                        {
                            // Accepting goes through the shared single-action runner, so the
                            // member list and the waiting cards reload together on success.
                            runPeopleAction(scope, busy, banner, api, host, token, channelId, members, myId, pendings) {
                                api.accept(host, token, channelId, pending.id)
                            }
                        }
                    }
                    TextButton(onClick = onApprove) {
                        Text("\uC218\uB77D", color = mint)
                    }
                    val onReject: () -> Unit = remember(scope, api, host, token, channelId, myId, pending) {
                        {
                            // Rejecting works the same way, with api.reject in place of
                            // api.accept.
                            runPeopleAction(scope, busy, banner, api, host, token, channelId, members, myId, pendings) {
                                api.reject(host, token, channelId, pending.id)
                            }
                        }
                    }
                    TextButton(onClick = onReject) {
                        Text("\uAC70\uC808", color = coral)
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    if (canManage) {
        // Disabled while any member action is running.
        PrimaryButton("\ucd08\ub300\ud558\uae30", enabled = !busy.value, onClick = onInvite)
        Spacer(Modifier.height(8.dp))
    }
    // The owner gets delete instead of leave. A known non-owner gets leave, and neither button
    // shows while my own entry is missing. Each button only sets a state that PeopleScreen turns
    // into a confirmation dialog.
    if (canDeleteChannel) {
        val onDelete: () -> Unit = remember { { deleteStep.value = 1 } }
        SecondaryButton("\ucc44\ub110 \uc0ad\uc81c", onClick = onDelete)
    } else if (me != null) {
        val onLeave: () -> Unit = remember { { confirmLeave.value = true } }
        SecondaryButton("\ucc44\ub110 \ub098\uac00\uae30", onClick = onLeave)
    }
}

// Action buttons shown for a selected member on the people screen:
// local mute, kick, ban, role and listen-only controls.
@Composable
private fun MemberActions(
  me: Api.Member,
  member: Api.Member,
  mutedIds: State<Set<String>>,
  context: Context,
  iAmAdmin: Boolean,
  api: Api,
  serverUrl: String,
  roomId: String,
  token: String,
  selected: MutableState<Api.Member?>,
  message: MutableState<String>,
  pendingKick: MutableState<Api.Member?>,
  pendingBan: MutableState<Api.Member?>,
  pendingMute: MutableState<Api.Member?>,
  run: (suspend () -> Unit) -> Unit,
) {
  // manageable follows canManage. It is false when me is missing, for myself, for the owner, and
  // for an admin acting on another admin.
  val manageable = canManage(me, member)
  val localMuted = mutedIds.value.contains(member.id)

  Column(horizontalAlignment = Alignment.Start) {
    // Toggles the device-only mute, stores the whole muted set through SessionStore and fills
    // message. The selection is cleared first.
    TextButton(onClick = {
      selected.value = null
      RadioRuntime.setMuted(member.id, !localMuted)
      // The local mute list survives restarts through the session store.
      SessionStore(context).setMutedIds(RadioRuntime.muted.value)
      message.value = if (localMuted) {
        "${member.nickname}님 소리를 다시 켰어요."
      } else {
        "${member.nickname}님 소리를 껐어요. 내 기기에서만 안 들려요."
      }
    }) {
      Column {
        Text(if (localMuted) "이 사람 소리 다시 켜기" else "이 사람 소리 끄기", color = Ink, fontSize = 18.sp)
        Text("내 기기에서만 바뀌어요", color = Mute, fontSize = 14.sp)
      }
    }
    // The kick entry is offered without the canManage check and only records the member in
    // pendingKick; the ban entry below does need manageable.
    TextButton(onClick = { pendingKick.value = member; selected.value = null }) {
      Text("이 사람 나가게 하기", color = Ink, fontSize = 18.sp)
    }
    if (manageable) {
      TextButton(onClick = { pendingBan.value = member; selected.value = null }) {
        Text("이 사람 차단하기", color = Ink, fontSize = 18.sp)
      }
    }
    // The admin-role toggle needs both manageable and iAmAdmin. It flips between "admin" and
    // "member", passes null for the listen-only argument and hands the request to run.
    if (manageable && iAmAdmin) {
      val roleText = if (member.role == "admin") "부방장 해제" else "부방장 지정"
      TextButton(onClick = {
        selected.value = null
        val newRole = if (member.role == "admin") "member" else "admin"
        run { api.patchMember(serverUrl, token, roomId, member.id, newRole, null) }
      }) {
        Text(roleText, color = Ink, fontSize = 18.sp)
      }
    }
    // Listen-only is offered when iAmAdmin is true or the target is a plain member. For example, a
    // target with role "admin" and iAmAdmin false hides it. It sends the flipped listenOnly value
    // with a null role.
    if (manageable && (iAmAdmin || member.role == "member")) {
      val listenOnlyText = if (member.listenOnly) "청취 전용 끄기" else "청취 전용 켜기"
      TextButton(onClick = {
        selected.value = null
        run { api.patchMember(serverUrl, token, roomId, member.id, null, !member.listenOnly) }
      }) {
        Text(listenOnlyText, color = Ink, fontSize = 18.sp)
      }
    }
    // The microphone block only records the member in pendingMute, for a later step.
    if (manageable && iAmAdmin) {
      TextButton(onClick = { pendingMute.value = member; selected.value = null }) {
        Text("이 사람 마이크 막기", color = Ink, fontSize = 18.sp)
      }
    }
  }
}

/**
 * Moves the member from the menu to an action. Setting the action state opens its dialog in
 * PeopleScreen, and clearing the menu state closes the info dialog, so after the next
 * recomposition only the action dialog shows.
 */
private fun onActionPrimary(
    member: Api.Member,
    actionMember: MutableState<Api.Member?>,
    menuMember: MutableState<Api.Member?>
) {
    setActionMember(actionMember, member)
    setMenuMember(menuMember, null)
}

/**
 * Closes the handover dialog, then runs makeOwner through runPeopleAction. The arguments go on in
 * runPeopleAction's order, so from PeopleScreen's call slug, code and token carry base, token and
 * channelId; restricted carries the members state, restrictedUntil carries myId and serverNow
 * carries the pending list.
 */
private fun transferOwner(
    member: Api.Member,
    pickedMember: MutableState<Api.Member?>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    restricted: MutableState<List<Api.Member>>,
    restrictedUntil: String?,
    serverNow: MutableState<List<Api.Pending>>
) {
    // The dialog is cleared even when runPeopleAction then drops the call because another action
    // is busy.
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
        { makeOwner(api, slug, code, token, member) }
    )
}

/**
 * Same shape and argument mapping as transferOwner. The inner five-argument kickMember call cannot
 * match this twelve-parameter function, so it resolves to another function of that name.
 */
private fun kickMember(
    member: Api.Member,
    actionMember: MutableState<Api.Member?>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    restricted: MutableState<List<Api.Member>>,
    restrictedUntil: String?,
    serverNow: MutableState<List<Api.Pending>>
) {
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
        { kickMember(api, slug, code, token, member) }
    )
}

/**
 * Closes the report dialog before the busy check, so a send while another action runs closes the
 * dialog without posting. Otherwise it sets busy, clears the message and launches
 * reportPersonAction, which receives busy and message along with the chosen reason code and the
 * trimmed memo.
 */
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
    setReasonMember(reasonMember, null)
    if (isBusy(busy)) return
    setBusy(busy, true)
    setMessage(message, null)
    scope.launch {
        reportPersonAction(api, slug, code, token, member, reason, memo, busy, message)
    }
}

/**
 * This path has no busy check: the dialog closes and busy is set unconditionally before
 * leaveChannelAction is launched. From PeopleScreen, role receives myId and loadPeople receives
 * onLeft.
 */
private fun leaveChannel(
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    role: String,
    loadPeople: (String) -> Unit,
    message: MutableState<String?>,
) {
    setSheetOpen(sheetOpen, false)
    setBusy(busy, true)
    scope.launch {
        leaveChannelAction(api, slug, code, token, role, busy, loadPeople, message)
    }
}

/**
 * Resetting tabState to 0 closes both delete confirmation steps. Busy is then set, and
 * deleteChannelAction is launched with onLeft passed as loadPeople.
 */
private fun deleteChannel(
    scope: CoroutineScope,
    tabState: MutableState<Int>,
    busy: MutableState<Boolean>,
    api: Api,
    slug: String,
    code: String,
    token: String,
    loadPeople: (String) -> Unit,
    message: MutableState<String?>
) {
    setTab(tabState, 0)
    setBusy(busy, true)
    scope.launch {
        deleteChannelAction(api, slug, code, token, busy, loadPeople, message)
    }
}

/** 내가 대상 멤버를 관리할 수 있는지 판단한다. 소유자는 모두를, 관리자는 일반 멤버만 관리할 수 있다. */
private fun canManage(me: Api.Member?, target: Api.Member): Boolean {
    // Worked cases: me owner with an admin target gives true; me admin with an admin target gives
    // false; me admin with a member target gives true; an owner target, myself, or a null me gives
    // false for anyone.
    if (me == null || target.id == me.id || target.role == "owner") return false
    if (me.role == "owner") return true
    return me.role == "admin" && target.role == "member"
}

/**
 * One card per member, with the nickname, a role badge, the connection state and a marker when the
 * member is muted on this device. The menu button appears only when showMenu is true and carries a
 * nickname-based content description for screen readers.
 */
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
                // muted receives the device-only flag computed in PeopleContent, not any server
                // state.
                if (muted) Text("소리 끔", color = amber, fontSize = 14.sp)
            }
        }
        if (showMenu) {
            TextButton(
                onClick = onMenu,
                modifier = Modifier.semantics { contentDescription = "${member.nickname} 메뉴" }
            ) {
                Text("\u22EE", color = ink, fontSize = 28.sp)
            }
        }
    }
}

/** 신고 사유 고르고, 덧붙일 말을 적어 보낸다 — 이유 하나는 골라야 한다. */
@Composable
private fun ReportDialog(nickname: String, onDismiss: () -> Unit, onSend: (String, String) -> Unit) {
    // reason starts empty, so the send button stays disabled until a radio row is picked. Both
    // values are only remembered, so they reset when the dialog leaves composition.
    var reason by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surface, titleContentColor = ink, textContentColor = mute,
        title = { Text("${nickname}님 신고하기") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("무슨 일인지 골라 주세요. 운영자만 보고, 상대에게는 알리지 않아요.")
                for ((code, label) in reportReasons) {
                    // The whole row is selectable with the radio role. The RadioButton's onClick
                    // is null, so it only draws the state and taps go to the row.
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = reason == code, onClick = { reason = code }, role = Role.RadioButton)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(reason == code, onClick = null,
                            colors = RadioButtonDefaults.colors(mint, unselectedColor = mute))
                        Spacer(Modifier.padding(start = 12.dp))
                        Text(label, color = ink, fontSize = 18.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("덧붙일 말 (안 써도 돼요)")
                // Each change keeps only the first 200 characters; a 250-character paste keeps
                // 200.
                Field(detail, "예: 오늘 오후 3시쯤", "덧붙일 말", { detail = it.take(200) })
            }
        },
        confirmButton = {
            TextButton(onClick = { onSend(reason, detail.trim()) }, enabled = reason.isNotBlank()) {
                // The colour follows the same non-blank check as the button's enabled flag; the
                // detail is trimmed when sent.
                Text("신고 보내기", color = if (reason.isNotBlank()) coral else mute)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) {
            Text("\uCDE8\uC18C", color = cyan)
        } },
    )
}

/**
 * Small mint pill that MemberRow uses for the role label.
 */
@Composable
private fun Badge(label: String) {
    Text(
        label, color = onMint, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(mint)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Shared two-button confirmation used for delete and leave. Confirm is drawn in coral, and both
 * the cancel button and an outside dismissal call onDismiss.
 */
@Composable
private fun ConfirmDialog(title: String, body: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onConfirm) { Text(confirm, color = coral) } },
        dismissButton = { TextButton(onDismiss) {
            Text("\uCDE8\uC18C", color = cyan)
        } },
        containerColor = surface,
        titleContentColor = ink,
        textContentColor = mute,
    )
}

/**
 * Shows a channel's current invite as a QR image, a code and an expiry line, and lets the user
 * share it, reissue it or switch join approval. Every server call runs on the IO dispatcher and
 * reports failures through explainManage in error.
 */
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

    // Loads the invite once. On failure the previous invite, if any, stays and error is filled.
    suspend fun load() {
        runCatching {
            withContext(Dispatchers.IO) { api.invite(base, token, channelId) }
        }.onSuccess { invite = it }.onFailure { error = explainManage(it as Exception) }
    }

    // Reissues the code. busy disables sharing and the approval row and changes the reissue button
    // text until the call ends, whether it succeeds or fails.
    fun rebuild() {
        busy = true; error = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { api.rotateInvite(base, token, channelId) } }
                .onSuccess { invite = it }
                .onFailure { error = explainManage(it as Exception) }
            busy = false
        }
    }

    // Runs on entry and again whenever the channel id changes.
    LaunchedEffect(channelId) { load() }

    Column(
        modifier = Modifier.screenColumn().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(sp.stack),
    ) {
        TextButton(onClick = onBack) {
            Text("\uB4A4\uB85C", color = cyan)
        }
        Kicker(label)
        Title("초대하기")

        Text("코드와 QR에는 비밀번호를 넣지 않아요.", color = mute)

        error?.let { Banner(it) }

        Spacer(Modifier.height(12.dp))

        // invite stays null until a load or reissue succeeds, so a failed first load shows the
        // loading line under the error banner.
        when {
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
                // expiryLine compares expiresAt with the device clock at composition time.
                Text(expiryLine(invite!!.expiresAt), color = mute)

                Spacer(Modifier.height(12.dp))
                // Hands the current invite and the channel label to share.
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
                        // On success the invite is replaced by a copy with the new approval value,
                        // so the switch moves only after the server call returns. On failure the
                        // error line is set, the invite is reissued and then loaded again.
                        busy = true; error = null
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) { api.setApproval(base, token, channelId, it) }; invite!!.copy(approval = it)
                            }.onSuccess { invite = it }
                                .onFailure {
                                    // The explained error gets an extra sentence appended.
                                    error = "${explainManage(it as Exception)} 다시 만들어 주세요."
                                    runCatching { withContext(Dispatchers.IO) { api.rotateInvite(base, token, channelId) } }
                                        .onSuccess { invite = it }
                                    // load runs after the reissue attempt whether or not it
                                    // succeeded, so the shown invite is fetched again from the
                                    // server.
                                    load()
                                }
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
        TextButton(onClick = onClose) {
            Text("\uBB34\uC804 \uD654\uBA74", color = cyan, fontSize = 18.sp)
        }
    }
}

// --- notices ---------------------------------------------------------------

@Composable fun NoticeScreen(title: String, detail: String, onHome: () -> Unit) {
    // A single message page with a title, detail text and a button that calls onHome.
    Page {
        Kicker("안내")
        Title(title)
        Text(
            detail,
            color = Mute,
            fontSize = 18.sp,
        )
        Spacer(Modifier.height(20.dp))
        PrimaryButton("홈으로", onClick = onHome)
    }
}

// Tells, in plain words, whether an invite code has expired or until when it can be used.
private fun expiryLine(ms: Long): String =
    if (ms <= System.currentTimeMillis()) {
        "이 코드는 만료됐어요. 재발급하면 새 코드가 나옵니다."
    } else {
        "이 코드는 " + Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("M월 d일 HH:mm")) +
            "까지 쓸 수 있어요. 기본 24시간입니다."
    }

/**
 * Fixed labels and notices for the member dialogs follow, each a single Text with its colour.
 */
@Composable
private fun infoCloseLabel() {
    Text("\uB2EB\uAE30", color = cyan)
}

@Composable
private fun kickConfirmLabel() {
    Text("\uB0B4\uBCF4\uB0B4\uAE30", color = coral)
}

@Composable
private fun kickDismissLabel() {
    Text("\uCDE8\uC18C", color = cyan)
}

@Composable
private fun kickNotice() {
    // No colour is given, so it takes the kick dialog's mute text colour.
    Text("\uB2E4\uC2DC \uB4E4\uC5B4\uC624\uB824\uBA74 \uC0C8 \uCD08\uB300\uAC00 \uD544\uC694\uD574\uC694")
}

@Composable
private fun transferConfirmLabel() {
    Text("\uB118\uAE30\uAE30", color = mint)
}

@Composable
private fun transferDismissLabel() {
    Text("\uCDE8\uC18C", color = cyan)
}

@Composable
private fun transferNotice() {
    Text("\uB118\uAE30\uBA74 \uB098\uB294 \uCC38\uAC00\uC790\uAC00 \uB429\uB2C8\uB2E4.")
}

// Body of the member menu: mute on this phone, report, kick, hand over, admin and listen-only.
@Composable
private fun infoBody(
    me: Api.Member?,
    member: Api.Member,
    mutedIds: State<Set<String>>,
    context: Context,
    ownerMode: Boolean,
    scope: CoroutineScope,
    api: Api,
    base: String,
    token: String,
    channelId: String,
    myId: String,
    menuMember: MutableState<Api.Member?>,
    note: MutableState<String?>,
    reportState: MutableState<Api.Member?>,
    kickState: MutableState<Api.Member?>,
    busy: MutableState<Boolean>,
    members: MutableState<List<Api.Member>>,
    pending: MutableState<List<Api.Pending>>,
    transferState: MutableState<Api.Member?>,
) {
    // Report and mute are for anyone; the rest only for whom canManage allows.
    val manageable = canManage(me, member)
    // Read at composition. The toggle below flips this value, so the label and the message both
    // describe the state before the tap.
    val localMuted = mutedIds.value.contains(member.id)
    Column(horizontalAlignment = Alignment.Start) {
        // The menu closes first. The muted set is read only after the setMuted call and is then
        // saved through SessionStore.
        TextButton(onClick = {
            setMenuMember(menuMember, null)
            RadioRuntime.setMuted(member.id, !localMuted)
            // The local mute list survives restarts through the session store.
            SessionStore(context).setMutedIds(RadioRuntime.muted.value)
            setNote(note, if (localMuted) "${member.nickname}님 소리를 다시 켰어요." else "${member.nickname}님 소리를 껐어요. 내 기기에서만 안 들려요.")
        }) {
            Text(if (localMuted) "이 사람 소리 다시 켜기" else "이 사람 소리 끄기", color = ink, fontSize = 18.sp)
        }
        // Reporting is offered for any member shown in the menu. onActionPrimary moves the member
        // into reportState, which opens ReportDialog.
        TextButton(onClick = { onActionPrimary(member, reportState, menuMember) }) {
            Text("\uC2E0\uACE0\uD558\uAE30", color = ink, fontSize = 18.sp)
        }
        if (manageable) {
            // Kick shows only for members canManage allows, and its confirmation dialog appears
            // before anything is sent.
            TextButton(onClick = { onActionPrimary(member, kickState, menuMember) }) {
                Text("\uB0B4\uBCF4\uB0B4\uAE30", color = coral, fontSize = 18.sp)
            }
        }
        // Handing over and the admin role are the owner's.
        if (manageable && ownerMode) {
            TextButton(onClick = { onActionPrimary(member, transferState, menuMember) }) {
                Text("\uBC29\uC7A5 \uB118\uAE30\uAE30", color = ink, fontSize = 18.sp)
            }
            // The admin toggle is sent at once through runPeopleAction, with no confirmation
            // dialog. "admin" becomes "member", and any other role becomes "admin".
            TextButton(onClick = {
                setMenuMember(menuMember, null)
                runPeopleAction(scope, busy, note, api, base, token, channelId, members, myId, pending) {
                    patchMemberNext(api, base, token, channelId, member, if (member.role == "admin") "member" else "admin")
                }
            }) {
                Text(if (member.role == "admin") "부방장 해제" else "부방장 지정", color = ink, fontSize = 18.sp)
            }
        }
        if (manageable) {
            TextButton(onClick = {
                setMenuMember(menuMember, null)
                runPeopleAction(scope, busy, note, api, base, token, channelId, members, myId, pending) {
                    patchMemberListen(api, base, token, channelId, member)
                }
            }) {
                Text(if (member.listenOnly) "청취 전용 끄기" else "청취 전용 켜기", color = ink, fontSize = 18.sp)
            }
        }
    }
}

// Fetches the members, then the join requests when that list says I am owner or admin.
private suspend fun reloadMembers(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    members: MutableState<List<Api.Member>>,
    note: MutableState<String?>,
    myId: String?,
    pending: MutableState<List<Api.Pending>>,
) {
    // Fetches on the IO dispatcher. On failure the note is set and the function returns early,
    // keeping the current list and pending cards.
    val result = runCatching { withContext(Dispatchers.IO) { api.members(base, token, channelId) } }
    val list = result.getOrElse {
        setNote(note, explainManage(it as Exception))
        return
    }
    // Success replaces the list but leaves any existing note in place.
    members.value = list
    val role = list.firstOrNull { it.id == myId }?.role
    if (role == "owner" || role == "admin") {
        runCatching { withContext(Dispatchers.IO) { api.pending(base, token, channelId) } }
            .onSuccess { pending.value = it }
            .onFailure { setNote(note, explainManage(it as Exception)) }
    } else {
        // Any other role, or my absence from the list, clears the pending list so old requests do
        // not linger.
        pending.value = emptyList()
    }
}

// One action at a time: a tap while busy is dropped; success reloads, failure shows its note.
private fun runPeopleAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    api: Api,
    base: String,
    token: String,
    channelId: String,
    members: MutableState<List<Api.Member>>,
    myId: String?,
    pending: MutableState<List<Api.Pending>>,
    block: suspend () -> Unit,
) {
    // The check and the set both run on the calling thread before launch, so a second tap sees
    // busy as true and returns.
    if (isBusy(busy)) return
    setBusy(busy, true)
    setNote(note, null)
    scope.launch {
        val result = runCatching { withContext(Dispatchers.IO) { block() } }
        // busy is cleared before the reload, so the reload itself does not block new taps.
        setBusy(busy, false)
        // After a failure the list is not reloaded here; the three-second poll brings later
        // changes, and the note shows the explained error.
        if (result.isSuccess) reloadMembers(api, base, token, channelId, members, note, myId, pending)
        result.exceptionOrNull()?.let { setNote(note, explainManage(it as Exception)) }
    }
}

/**
 * Small wrappers around MutableState reads and writes. setBusy and setNote are internal; the rest
 * are private to this file.
 */
internal fun setBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }
private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setNote(note: MutableState<String?>, text: String?) { note.value = text }
private fun setMessage(message: MutableState<String?>, text: String?) { message.value = text }
private fun setActionMember(state: MutableState<Api.Member?>, member: Api.Member?) { state.value = member }
private fun setMenuMember(state: MutableState<Api.Member?>, member: Api.Member?) { state.value = member }
private fun setPickedMember(state: MutableState<Api.Member?>, member: Api.Member?) { state.value = member }
private fun setReasonMember(state: MutableState<Api.Member?>, member: Api.Member?) { state.value = member }
private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setTab(state: MutableState<Int>, tab: Int) { state.value = tab }
