package kr.syvavo.hearyu.ptt

// PTT 상태 기계의 단계.

enum class Phase {
    /**
     * REQUESTING, PREPARING, TRANSMITTING and DRAINING are the phases hot() treats as holding a
     * press.
     */
    OFF, CONNECTING, READY, REQUESTING, PREPARING, TRANSMITTING, RECEIVING, DRAINING, RECONNECTING, ERROR,
}
