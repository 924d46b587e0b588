package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

// 채널 목록 조회 IO.
internal fun loadChannels(api: Api, store: SessionStore): List<Api.Channel> =
    api.channels(store.serverUrl, store.deviceToken)
