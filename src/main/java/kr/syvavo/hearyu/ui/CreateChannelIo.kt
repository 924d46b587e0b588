package kr.syvavo.hearyu.ui

import java.util.UUID
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

// 채널 생성 IO(네트워크).
internal fun createChannelIo(api: Api, store: SessionStore, name: String): Api.Channel =
    api.createChannel(store.serverUrl, store.deviceToken, name, UUID.randomUUID().toString())
