/*
 * Asks the server to delete the account behind the stored device token.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

fun deleteAccount(api: Api, store: SessionStore) {
    api.deleteMe(store.serverUrl, store.deviceToken)
}
