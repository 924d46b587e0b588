package kr.syvavo.hearyu.radio

private fun openSocketOnOpen(ep: Int, engine: RadioEngine) {
    if (ep != engine.epoch || engine.stopped) return
    // wsUp is set first so maybeReady sees the socket as up.
    engine.wsUp = true; engine.maybeReady()
}
