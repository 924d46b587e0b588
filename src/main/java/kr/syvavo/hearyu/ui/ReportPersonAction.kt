/*
 * Sends a report on the IO dispatcher, then clears busy and puts a success or error message into
 * note.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api

// 신고를 보내고 알린다.
internal suspend fun reportPersonAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    person: Api.Member,
    reason: String,
    memo: String,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    // runCatching turns any thrown error into a failed Result, so the lines below still run.
    val result = runCatching {
        withContext(Dispatchers.IO) { reportPerson(api, base, token, channelId, person, reason, memo) }
    }
    // This runs after success and after failure alike.
    setBusy(busy, false)
    if (result.isSuccess) setNote(note, "신고를 보냈어요. 운영자가 확인합니다.")
    // Only on failure: the throwable is cast to Exception and explainManage's text is put into
    // note.
    result.exceptionOrNull()?.let { setNote(note, explainManage(it as Exception)) }
}
