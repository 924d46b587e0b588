package kr.syvavo.hearyu.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore
import kr.syvavo.hearyu.radio.RadioRuntime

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
  // The result gates ban, role, listen-only and mic-block buttons, but not local mute or kick.
  val manageable = canManage(me, member)
  val localMuted = mutedIds.value.contains(member.id)

  Column(horizontalAlignment = Alignment.Start) {
    // Saves after setMuted so the stored list already holds this change. localMuted is the value
    // read at composition, and the click flips it.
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
    // Kick, ban and mic block only stage the member in a pending slot. Role and listen-only
    // changes call the API right away through run.
    TextButton(onClick = { pendingKick.value = member; selected.value = null }) {
      Text("이 사람 나가게 하기", color = Ink, fontSize = 18.sp)
    }
    if (manageable) {
      TextButton(onClick = { pendingBan.value = member; selected.value = null }) {
        Text("이 사람 차단하기", color = Ink, fontSize = 18.sp)
      }
    }
    if (manageable && iAmAdmin) {
      // Any role other than "admin" is shown as assignable and is set to "admin".
      val roleText = if (member.role == "admin") "부방장 해제" else "부방장 지정"
      TextButton(onClick = {
        selected.value = null
        val newRole = if (member.role == "admin") "member" else "admin"
        run { api.setRole(serverUrl, roomId, token, member.id, newRole) }
      }) {
        Text(roleText, color = Ink, fontSize = 18.sp)
      }
    }
    // Without admin rights, listen-only can be toggled only for members whose role is "member".
    if (manageable && (iAmAdmin || member.role == "member")) {
      val listenOnlyText = if (member.listenOnly) "청취 전용 끄기" else "청취 전용 켜기"
      TextButton(onClick = {
        selected.value = null
        run { api.setListenOnly(serverUrl, roomId, token, member.id, !member.listenOnly) }
      }) {
        Text(listenOnlyText, color = Ink, fontSize = 18.sp)
      }
    }
    if (manageable && iAmAdmin) {
      TextButton(onClick = { pendingMute.value = member; selected.value = null }) {
        Text("이 사람 마이크 막기", color = Ink, fontSize = 18.sp)
      }
    }
  }
}
