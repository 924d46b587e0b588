/*
 * Runs the leave and delete channel requests on the IO dispatcher, then reports back to Compose
 * state. The busy flag is reset through setBusy with false on both outcomes, onLeft runs only on
 * success, and a failure becomes note text via explainManage.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

private suspend fun CoroutineScope.leaveChannelRequest(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    myId: String,
) {
    api.leave(base, token, channelId, myId)
}

// 채널을 나가고 결과를 알린다.
internal suspend fun leaveChannelAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    myId: String,
    busy: MutableState<Boolean>,
    onLeft: (String) -> Unit,
    note: MutableState<String?>,
) {
    val result = runCatching {
        // runCatching turns an exception from the request into a failed Result, so the steps below
        // still run.
        withContext(Dispatchers.IO) { leaveChannelRequest(api, base, token, channelId, myId) }
    }
    // Reached after the request returns or fails, so busy is reset on either outcome.
    setBusy(busy, false)
    if (result.isSuccess) onLeft("")
    // On success exceptionOrNull is null and note is left alone.
    result.exceptionOrNull()?.let { setNote(note, explainManage(it as Exception)) }
}

// 채널을 삭제하고 결과를 알린다.
internal suspend fun deleteChannelAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    busy: MutableState<Boolean>,
    onLeft: (String) -> Unit,
    note: MutableState<String?>,
) {
    // Same sequence as leaveChannelAction, using deleteChannelRequest and no member id.
    val result = runCatching { withContext(Dispatchers.IO) { deleteChannelRequest(api, base, token, channelId) } }
    setBusy(busy, false)
    if (result.isSuccess) onLeft("")
    result.exceptionOrNull()?.let { setNote(note, explainManage(it as Exception)) }
}
