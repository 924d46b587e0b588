package kr.syvavo.hearyu.ptt

/**
 * 마이크 세대 게이트. 가장 최근에 연 토큰보다 오래된 토큰으로는 엔진을 닫지 않는다.
 */
class MicGate {
    /**
     * Starts at 0, so before any open every non-negative token closes.
     */
    private var opened: Long = 0L

    /** 연 토큰을 기록한다 — 더 큰 토큰만 반영한다. */
    fun opened(token: Long) {
        // Keeps only the largest token, so a late call with an older token cannot lower the bar.
        if (token > opened) opened = token
    }

    /** true면 엔진을 닫는다. */
    fun shouldClose(token: Long): Boolean = token >= opened
}
