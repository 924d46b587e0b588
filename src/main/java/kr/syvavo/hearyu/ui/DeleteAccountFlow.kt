/*
 * Runs the account deletion on the IO dispatcher, then clears the busy flag and either calls
 * onDeleted or passes the error to settingsFailed with a failure message.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

internal suspend fun deleteAccountFlow(
    api: Api,
    store: SessionStore,
    busy: MutableState<Boolean>,
    onDeleted: () -> Unit,
    onAuthLost: () -> Unit,
    note: MutableState<String>,
) {
    // Busy is cleared on both paths, so the flag resets whether the call succeeds or throws.
    runCatching { withContext(Dispatchers.IO) { deleteAccount(api, store) } }
        .onSuccess { setSettingsBusy(busy, false); onDeleted() }
        .onFailure { setSettingsBusy(busy, false); settingsFailed(onAuthLost, note, it, "지우지 못했어요.") }
}
