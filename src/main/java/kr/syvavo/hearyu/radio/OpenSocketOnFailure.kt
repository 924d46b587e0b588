package kr.syvavo.hearyu.radio

import okhttp3.Response

private fun openSocketOnFailure(ep: Int, engine: RadioEngine, response: Response?) {
    if (ep != engine.epoch) return
    engine.wsUp = false
    // A null response (no HTTP reply) falls through to else and wakes the loop.
    when (response?.code) {
        401 -> engine.eject("이 기기 등록이 바뀌어 연결을 끊었어요")
        403 -> engine.eject("이 채널에서 나가게 됐어요")
        else -> engine.wake.trySend("ws")
    }
}
