/*
 * Asks Api for a new invite on the IO dispatcher, then sets busy to false. On success it stores
 * the returned invite and a note that the old code stops working. On failure the note gets
 * explainManage's text.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

private suspend fun CoroutineScope.rotateInviteAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    busy: MutableState<Boolean>,
    invite: MutableState<Api.Invite?>,
    note: MutableState<String?>,
) {
    val result = runCatching { withContext(Dispatchers.IO) { api.rotateInvite(base, token, channelId) } }
    busy.value = false
    if (result.isSuccess) {
        // getOrThrow cannot throw here because isSuccess was checked.
        invite.value = result.getOrThrow()
        note.value = "새 코드로 바꿨어요. 이전 코드는 바로 쓸 수 없어요."
    }
    result.exceptionOrNull()?.let { note.value = explainManage(it as Exception) }
}
