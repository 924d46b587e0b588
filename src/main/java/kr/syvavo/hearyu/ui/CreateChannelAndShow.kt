/*
 * Runs channel creation on the IO dispatcher, then opens the invite screen for the new channel on
 * success or passes the error to handleError.
 */
package kr.syvavo.hearyu.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

// 채널 생성 IO + 오류·화면 전환.
internal suspend fun createChannelAndShow(
    api: Api,
    store: SessionStore,
    name: String,
    busy: MutableState<Boolean>,
    screen: MutableState<Screen>,
    context: Context,
    message: MutableState<String>,
) {
    // runCatching turns any network failure into a Result, so it is handled below instead of
    // escaping the coroutine.
    val result = runCatching { withContext(Dispatchers.IO) { createChannelIo(api, store, name) } }
    // Cleared before either branch, so the busy state ends on success and failure alike.
    busy.value = false
    result.onSuccess { channel ->
        // 만든 채널은 바로 멤버 초대 화면으로.
        screen.showScreen(Screen.InviteManage(channel.id, channel.name, "home"))
    }
    result.onFailure { handleError(context, store, message, screen, it) }
}
