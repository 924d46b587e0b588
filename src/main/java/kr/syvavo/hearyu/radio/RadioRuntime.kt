package kr.syvavo.hearyu.radio

import kotlinx.coroutines.flow.MutableStateFlow
import kr.syvavo.hearyu.ptt.PttMachine

object RadioRuntime {
    /**
     * Every routing call below does nothing while this is null.
     */
    @Volatile
    var engine: RadioEngine? = null
    /** 현재 입장 채널 */
    @Volatile
    var channel: Pair<String, String>? = null

    val ui = MutableStateFlow(RadioUi())

    /** 퇴출 신호. consumeEject로 비움. */
    val eject = MutableStateFlow<String?>(null)

    /** 멤버 변화 카운터: bumpMembers로 증가. */
    val membershipEpoch = MutableStateFlow(0)
    fun bumpMembers() { membershipEpoch.value++ }

    /** 현재 수신 경로 라벨. */
    val voicePath = MutableStateFlow("")
    /** 유저가 뮤트한 peer(deviceId) 집합. 변경 시 engine의 수신 게이트를 갱신. */
    val muted = MutableStateFlow<Set<String>>(emptySet())
    fun setMuted(deviceId: String, off: Boolean) {
        // When off is true the id is added to the muted set, and adding an existing id or removing
        // an absent one leaves the set unchanged.
        muted.value = if (off) muted.value + deviceId else muted.value - deviceId
        engine?.refreshReceiveGate()
    }

    // ── PTT 입력 라우팅(pointerId 단위) ──
    fun down(pointerId: Int) { engine?.down(pointerId) }
    fun up(pointerId: Int) { engine?.up(pointerId) }
    fun cancel(pointerId: Int) { engine?.cancel(pointerId) }

    /**
     * Clearing the signal to null keeps one eject from being handled twice.
     */
    fun consumeEject() { eject.value = null }
    fun cancelAllInput() { engine?.cancelAll() }
    fun setCues(enabled: Boolean) { engine?.machine?.cuesEnabled = enabled }
    /** 음성 수신 일시중지 */
    fun setReceivePaused(paused: Boolean) { engine?.setReceivePaused(paused) }
    /** 출력 디바이스 순환 */
    fun nextOutput() { engine?.nextOutput() }
}
