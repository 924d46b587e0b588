package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

/** 서버에서 새 복구 코드를 발급받는다. */
fun fetchRecoveryCode(
    api: Api,
    store: SessionStore,
): String = api.newRecoveryCode(store.serverUrl, store.deviceToken)
