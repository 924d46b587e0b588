/*
 * Toggles listen-only by sending the negation of person.listenOnly to Api.patchMember, so a
 * listenOnly of true sends false.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 듣기 전용을 켜거나 끈다.
internal suspend fun patchMemberListen(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    person: Api.Member,
) {
    api.patchMember(base, token, channelId, person.id, null, !person.listenOnly)
}
