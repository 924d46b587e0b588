package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.radio.RadioRuntime

// Member list of a channel, with the member info, report, kick, host handover,
// delete and leave dialogs.
@Composable
fun PeopleScreen(channelId: String, channelName: String, base: String, token: String, myId: String, api: Api, onBack: () -> Unit, onInvite: () -> Unit, onLeft: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val noteState = remember { mutableStateOf<String?>(null) }
    val membersState = remember { mutableStateOf<List<Api.Member>>(emptyList()) }
    val pendingState = remember { mutableStateOf<List<Api.Pending>>(emptyList()) }
    val infoState = remember { mutableStateOf<Api.Member?>(null) }
    val kickState = remember { mutableStateOf<Api.Member?>(null) }
    val transferState = remember { mutableStateOf<Api.Member?>(null) }
    // Delete flow step: 0 shows no dialog, 1 the first confirmation, 2 the final one.
    val dialogState = remember { mutableStateOf(0) }
    val leaveState = remember { mutableStateOf(false) }
    val reportState = remember { mutableStateOf<Api.Member?>(null) }
    val extraState = remember { mutableStateOf(false) }
    val epochState = RadioRuntime.membershipEpoch.collectAsStateWithLifecycle()
    val mutedState = RadioRuntime.muted.collectAsStateWithLifecycle()
    // Null until the first reload fills membersState. Until then ownerMode and editMode are false
    // and owner or admin controls stay hidden.
    val myMember = membersState.value.firstOrNull { case ->
        case.id == myId
    }
    val ownerMode = myMember?.role == "owner"
    // An owner always counts as able to edit; admin gives edit rights without owner rights.
    val editMode = ownerMode || myMember?.role == "admin"

    // Runs once on entry and again whenever the channel or RadioRuntime.membershipEpoch changes,
    // so membership events reload the list at once instead of waiting for the next poll.
    LaunchedEffect(key1 = channelId, key2 = epochState.value) {
        reloadMembers(api, base, token, channelId, membersState, noteState, myId, pendingState)
    }
    // Keyed on channelId only, so a new epoch does not restart the loop. The loop ends when the
    // screen leaves composition or the channel changes.
    LaunchedEffect(key1 = channelId) {
        // Refreshes the member list every 3 seconds while the screen is shown.
        while (true) {
            // The delay comes before the reload, so the first poll runs 3 seconds in. The initial
            // load comes from the effect above.
            delay(timeMillis = 3000L)
            reloadMembers(api, base, token, channelId, membersState, noteState, myId, pendingState)
        }
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The page is drawn first so the dialogs below render over it.
        Page(content = {
            screenContent(channelName, myMember, editMode, onInvite, ownerMode, onBack, noteState, membersState, myId, mutedState, infoState, pendingState, scope, api, base, token, channelId, extraState, dialogState, leaveState)
        })
        // Read once into a local so the null check smart-casts, and the dialog uses one consistent
        // member for this composition.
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
        // A non-null member both opens the report dialog and names its target; setting it back to
        // null closes it.
        val reportMember = reportState.value
        if (reportMember != null) {
            ReportDialog(nickname = reportMember.nickname, onDismiss = {
                reportState.value = null
            }, onSubmit = submitReport@{ reason, detail ->
                submitReport(scope, reportState, extraState, noteState, api, base, token, channelId, reportMember, reason, detail)
            })
        }
        // Kick dialog is shown while kickState holds a target; dismissing clears it without
        // calling the server.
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
                            // State holders are passed so kickMember can close the dialog, show a
                            // note and reload the list itself.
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
        // Same pattern as the kick dialog. Only a non-null transferState opens it.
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
                            // Handover result, dialog closing and list reload are left to
                            // transferOwner through the passed state.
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
        // Cancelling at either step resets to 0, so a later delete starts again from the first
        // confirmation.
        if (dialogValue == 1) {
            ConfirmDialog(title = "\ucc44\ub110\uc744 \uc0ad\uc81c\ud560\uae4c\uc694?", message = "\ubaa8\ub4e0 \ucc38\uac00\uc790\uac00 \ub098\uac11\ub2c8\ub2e4.", confirmLabel = "\ub2e4\uc74c", onConfirm = {
                dialogState.value = 2
            }, onDismiss = {
                dialogState.value = 0
            })
        } else if (dialogValue == 2) {
            // Only this second confirmation calls deleteChannel; step 1 just advances the state.
            ConfirmDialog("\uc815\ub9d0 \uc0ad\uc81c\ud560\uae4c\uc694?", "\uc774 \uc791\uc5c5\uc740 \ub418\ub3cc\ub9b4 \uc218 \uc5c6\uc5b4\uc694.", "\uc0ad\uc81c", onConfirm = {
                deleteChannel(scope, dialogState, extraState, api, base, token, channelId, onLeft, noteState)
            }, onDismiss = {
                dialogState.value = 0
            })
        }
        // Leaving ends through onLeft, reached via leaveChannel.
        if (leaveState.value) {
            ConfirmDialog("\ucc44\ub110\uc5d0\uc11c \ub098\uac08\uae4c\uc694?", "\ub2e4\uc2dc \ub4e4\uc5b4\uc624\ub824\uba74 \ucd08\ub300\uac00 \ud544\uc694\ud574\uc694.", "\ub098\uac00\uae30", onConfirm = {
                leaveChannel(scope, leaveState, extraState, api, base, token, channelId, myId, onLeft, noteState)
            }, onDismiss = {
                leaveState.value = false
            })
        }
    }
}
