package kr.syvavo.hearyu.radio

private fun openSocketOnClosing(ep: Int, engine: RadioEngine, reason: String) {
    // Also ignored after stop, so a closing socket cannot eject or wake a stopped engine.
    if (ep != engine.epoch || engine.stopped) return
    // 알려진 닫힘 사유면 안내와 함께 내보내고, 그 밖엔 루프를 깨운다.
    when (reason) {
        "kicked" -> engine.eject("방장이 채널에서 내보냈어요")
        "session_replaced" -> engine.eject("이 기기 등록이 바뀌어 연결을 끊었어요")
        "left" -> engine.eject("채널에서 나갔어요")
        "deleted" -> engine.eject("채널이 삭제됐어요")
        else -> engine.wake.trySend("ws")
    }
}
