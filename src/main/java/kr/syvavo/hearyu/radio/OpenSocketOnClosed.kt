package kr.syvavo.hearyu.radio

private fun openSocketOnClosed(ep: Int, engine: RadioEngine) {
    // A stale socket closing must not mark the current socket down.
    if (ep != engine.epoch) return
    engine.wsUp = false; engine.wake.trySend("ws")
}
