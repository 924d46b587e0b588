package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

// 채널 미리보기 IO.
internal fun previewIo(api: Api, store: SessionStore, code: String): Api.Preview =
    api.preview(store.serverUrl, store.deviceToken, code)
