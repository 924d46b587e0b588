package kr.syvavo.hearyu.radio

private fun openSocketOnMessage(ep: Int, engine: RadioEngine, text: String) {
    // Messages from a stale socket or after stop are neither handled nor published.
    if (ep != engine.epoch || engine.stopped) return
    // 메시지 처리 실패는 무시하고 상태는 늘 발행한다.
    runCatching { engine.handle(text) }
    engine.publish()
}
