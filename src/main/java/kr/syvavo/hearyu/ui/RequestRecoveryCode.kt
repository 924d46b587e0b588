/*
 * Fetches a new recovery code on the IO dispatcher, then clears the busy flag and either passes
 * the code to onRecovery or hands the error to settingsFailed.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

internal suspend fun requestRecoveryCode(
    api: Api,
    store: SessionStore,
    busy: MutableState<Boolean>,
    onRecovery: (String) -> Unit,
    onAuthLost: () -> Unit,
    note: MutableState<String>,
) {
    // Busy is reset before onRecovery or settingsFailed runs, so those callbacks already see it
    // cleared.
    runCatching { withContext(Dispatchers.IO) { fetchRecoveryCode(api, store) } }
        .onSuccess { setSettingsBusy(busy, false); onRecovery(it) }
        .onFailure { setSettingsBusy(busy, false); settingsFailed(onAuthLost, note, it, "복구 코드를 받지 못했어요.") }
}
