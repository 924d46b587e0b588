/*
 * Makes target owner by calling Api.patchMember with "owner" as the role and null in the
 * listen-only slot.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 방장으로 지정한다.
internal suspend fun makeOwner(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    target: Api.Member,
) {
    api.patchMember(base, token, channelId, target.id, "owner", null)
}
