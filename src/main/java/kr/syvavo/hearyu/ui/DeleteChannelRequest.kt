/*
 * Forwards a channel deletion to Api.deleteChannel with the given base and token.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 채널 삭제를 서버에 요청한다.
internal suspend fun deleteChannelRequest(
    api: Api,
    base: String,
    token: String,
    channelId: String,
) {
    api.deleteChannel(base, token, channelId)
}
