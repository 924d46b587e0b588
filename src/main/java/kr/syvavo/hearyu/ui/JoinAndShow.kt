/*
 * Joins the channel from a JoinPreview screen on the IO dispatcher and opens its Radio screen. On
 * failure, handleError runs first, and a pending join may then show a waiting notice.
 */
package kr.syvavo.hearyu.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.SessionStore

// 입장하기 IO + 오류·화면 전환.
internal suspend fun joinAndShow(
    api: Api,
    store: SessionStore,
    screen: Screen,
    busy: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    context: Context,
    message: MutableState<String>,
) {
    val result = runCatching { withContext(Dispatchers.IO) { joinIo(api, store, screen) } }
    // Reset before branching, so the busy indicator clears whatever the outcome.
    busy.value = false
    result.onSuccess { channel ->
        screenState.showScreen(Screen.Radio(channel.id, channel.name))
    }
    result.onFailure { error ->
        val handled = handleError(context, store, message, screenState, error)
        // The notice appears only when handleError reported the error as unhandled and the server
        // code is JOIN_PENDING.
        if (!handled && error is ApiException && error.code == "JOIN_PENDING") {
            // The preview's name fills the notice text; joinIo already applied the same cast to
            // read the invite code.
            val preview = screen as Screen.JoinPreview
            // 방장 승인 대기 중이면 안내 화면으로.
            screenState.showScreen(
                Screen.Notice(
                    title = "승인을 기다리고 있어요",
                    detail = "방장이 수락하면 홈 목록에 ${preview.name} 채널이 나타나요.",
                )
            )
        }
    }
}
