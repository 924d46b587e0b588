package kr.syvavo.hearyu.ui

import kotlinx.coroutines.CoroutineScope
import kr.syvavo.hearyu.data.Api

private suspend fun CoroutineScope.leaveChannelAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    myId: String,
) {
    // No dispatcher switch or catch here; failures reach the caller.
    api.leave(base, token, channelId, myId)
}
