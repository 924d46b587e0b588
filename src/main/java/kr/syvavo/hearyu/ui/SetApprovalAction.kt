/*
 * Sends the approval on/off setting on the IO dispatcher, then sets busy to false. On failure it
 * writes explainManage's text into note.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

// shown.copy(approved = on): 다른 필드는 호출부가 넘긴 스냅샷 그대로 보존.
private suspend fun CoroutineScope.setApprovalAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    on: Boolean,
    busy: MutableState<Boolean>,
    shown: Api.Invite,
    invite: MutableState<Api.Invite?>,
    note: MutableState<String?>,
) {
    val result = runCatching { withContext(Dispatchers.IO) { api.setApproval(base, token, channelId, on) } }
    busy.value = false
    // The invite state is rebuilt locally from the caller's snapshot instead of being fetched
    // again. On failure invite keeps its previous value.
    if (result.isSuccess) invite.value = shown.copy(approval = on)
    result.exceptionOrNull()?.let { note.value = explainManage(it as Exception) }
}
