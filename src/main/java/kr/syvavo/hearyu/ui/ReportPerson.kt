/*
 * Reports person in the channel by forwarding person.id, reason and memo to Api.report.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

// 참가자를 신고한다.
internal suspend fun reportPerson(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    person: Api.Member,
    reason: String,
    memo: String,
) {
    api.report(base, token, channelId, person.id, reason, memo)
}
