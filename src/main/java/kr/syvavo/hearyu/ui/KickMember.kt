/*
 * Removes target from the channel by passing only target.id to Api.kick.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 밀어내기를 실행한다.
internal suspend fun kickMember(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    target: Api.Member,
) {
    api.kick(base, token, channelId, target.id)
}
