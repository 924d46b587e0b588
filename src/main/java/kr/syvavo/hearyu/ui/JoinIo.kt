package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

// 입장하기 IO(네트워크).
internal fun joinIo(api: Api, store: SessionStore, screen: Screen): Api.Channel =
    api.join(store.serverUrl, store.deviceToken, (screen as Screen.JoinPreview).code)
