/*
 * Sets person's role to next through Api.patchMember with null for listen-only; next is passed as
 * given.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 참가자의 역할을 다음 값으로 바꾼다.
internal suspend fun patchMemberNext(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    person: Api.Member,
    next: String,
) {
    api.patchMember(base, token, channelId, person.id, next, null)
}
