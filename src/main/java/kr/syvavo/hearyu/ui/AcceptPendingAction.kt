/*
 * Sends an accept request for one pending entry, passing only its id to Api.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api

private suspend fun acceptPendingAction(
    api: Api,
    base: String,
    token: String,
    channelId: String,
    wait: Api.Pending,
) {
    api.accept(base, token, channelId, wait.id)
}
