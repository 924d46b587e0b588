/*
 * Sends the nickname read through settingsNick, trimmed, to the server under the stored device
 * token.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.runtime.MutableState
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

fun renameNickname(api: Api, store: SessionStore, nick: MutableState<String>) {
    api.rename(store.serverUrl, store.deviceToken, settingsNick(nick).trim())
}
