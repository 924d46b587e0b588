/*
 * Registers the device with the stored installId and any nonblank token. On INSTALL_ID_TAKEN, it
 * retries once under a new installId with no token.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.SessionStore

// installId가 이미 쓰이고 있으면 새 installId로, 기존 토큰 없이 다시 등록.
internal fun registerIo(api: Api, store: SessionStore, name: String, recovery: String): Api.Device =
    try {
        api.register(store.serverUrl, store.installId(), name, store.deviceToken.takeIf { it.isNotBlank() }, recovery)
    } catch (e: ApiException) {
        if (e.code == "INSTALL_ID_TAKEN") {
            // A second failure here propagates to the caller without another retry.
            api.register(store.serverUrl, store.newInstallId(), name, null, recovery)
        } else {
            throw e
        }
    }
