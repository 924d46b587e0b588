package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

internal suspend fun saveNickname(
    api: Api,
    store: SessionStore,
    nick: MutableState<String>,
    note: MutableState<String>,
    onAuthLost: () -> Unit,
) {
    // The local nickname is stored only after the server accepts the rename, so a failed call
    // leaves the saved name unchanged; the name is read once, so an edit in flight is not stored.
    val name = settingsNick(nick).trim()
    runCatching { withContext(Dispatchers.IO) { renameNickname(api, store, mutableStateOf(name)) } }
        .onSuccess {
            store.setNickname(name)
            setSettingsNote(note, "이름을 저장했어요.")
        }
        .onFailure { settingsFailed(onAuthLost, note, it, "서버에 이름을 저장하지 못했어요.") }
}
