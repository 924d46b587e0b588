/*
 * Drives a push-to-talk client through its Phase values. Callers feed in pointer events, server
 * replies, link and mic events, and a periodic tick; the machine answers only by changing its
 * read-only state and passing Effect values to onEffect. A press normally runs READY, REQUESTING,
 * PREPARING, TRANSMITTING, DRAINING, then READY, with exits to READY, RECEIVING, ERROR or
 * RECONNECTING along the way. Abort paths bump token through invalidate, so a mic opened under an
 * older liveToken fails mayOpen and is closed. Time comes only from clock, so tick must run
 * regularly for timeouts, lease expiry, renewals and draining to advance.
 */
package kr.syvavo.hearyu.ptt

import kotlin.ranges.coerceAtLeast

/**
 * 순수 상태 기계. 시계와 효과만 바깥과 닿는다.
 *
 * 토큰은 단조 증가하는 세대 수다: 살아 있는 토큰이 아닌 마이크 작업은 닫힌다.
 */
class PttMachine(
    private val clock: () -> Long,
    var cuesEnabled: Boolean = true,
    private val onEffect: (Effect) -> Unit,
) {
    var phase: Phase = Phase.OFF
        private set
    var pressId: String? = null
        private set
    var turnId: String? = null
        private set
    var speakerName: String? = null
        private set

    /** 현재 말하는 사람 id. */
    var speakerId: String? = null
        private set
    var bannerCode: String? = null
        private set
    var micOpen: Boolean = false
        private set

    /** 남은 송신 시간. grant 시각부터 센다. */
    var txRemainingMs: Long? = null
        private set

    /**
     * Sequence number sent in Renew effects; it is reset on each press and each grant, so the
     * first renewal of a turn carries 1.
     */
    private var renewSeq = 0L
    private var nextRenew = 0L
    /**
     * Clock time at which the lease counts as lost; onGrant sets it and onRenewed only moves it
     * later.
     */
    private var leaseDeadline = 0L
    /**
     * Highest accepted floorTerm; a grant with a lower term is rejected. Link loss, offline and
     * path blocking reset it to 0.
     */
    private var lastTerm = 0L
    /**
     * liveToken is the token taken at onDown for the current press, and CloseMic carries it; any
     * later invalidate makes token differ from it.
     */
    private var liveToken = 0L
    private var token = 0L
    /**
     * owner is the pointer that started the press; UP and CANCEL from other pointers are ignored.
     */
    private var owner: Int? = null
    /**
     * Pointer whose next UP or CANCEL is swallowed; while it is set, onDown starts no press for
     * any pointer.
     */
    private var blockPointer: Int? = null
    private var drainUntil = 0L
    /**
     * grantAt drives the audio-ready timeout, the lease and txRemainingMs; audioAt drives the
     * frame count in endTx.
     */
    private var grantAt = 0L
    private var requestAt = 0L
    private var audioAt = 0L
    private var selfId: String = ""
    private var sessionGeneration = 0L

    /**
     * onPeer uses selfId to skip our own voice, and onGrant rejects a grant whose
     * sessionGeneration differs.
     */
    fun setSelf(id: String, generation: Long) {
        selfId = id
        sessionGeneration = generation
    }

    /**
     * 엔진을 열어도 되는가. 토큰이 살아 있고 PREPARING일 때만 연다.
     */
    fun mayOpen(openToken: Long): Boolean =
        openToken == liveToken && token == liveToken && phase == Phase.PREPARING

    fun powerOn() {
        if (phase != Phase.OFF) return
        phase = Phase.CONNECTING
        bannerCode = null
    }

    /**
     * abortHot runs before OFF is forced; lastTerm and the token counters are kept.
     */
    fun powerOff() {
        abortHot()
        phase = Phase.OFF
        speakerName = null
        speakerId = null
        bannerCode = null
        owner = null
        blockPointer = null
    }

    /** 링크 준비. link_lost/offline/media_failed와 경로 차단 배너를 풀고, 다른 배너는 유지한다. */
    fun onLinkReady() {
        // Returns in READY and in every press phase, so a late ready signal cannot cut a press
        // short.
        if (phase != Phase.CONNECTING && phase != Phase.RECONNECTING && phase != Phase.ERROR) return
        phase = Phase.READY
        if (bannerCode == "link_lost" || bannerCode == "media_failed" ||
            bannerCode == "offline" || pathBlocked()) bannerCode = null
    }

    /** 미디어 경로 차단. ERROR로 가고 차단 배너를 건다. */
    fun onPathBlocked(wifi: Boolean) {
        if (phase == Phase.OFF) return
        abortHot()
        phase = Phase.ERROR
        // Not guarded by pathBlocked, so a repeat call can switch between the two blocking
        // banners.
        bannerCode = if (wifi) "net_blocked_wifi" else "net_blocked"
        owner = null
        speakerName = null
        speakerId = null
        lastTerm = 0L
    }

    /** 기기 오프라인. onLinkReady가 푼다. 경로 차단 중이면 무시한다. */
    fun onOffline() {
        // Returns when the offline banner is already up, so repeated offline signals do nothing.
        if (phase == Phase.OFF || pathBlocked() || bannerCode == "offline") return
        abortHot()
        phase = Phase.ERROR
        bannerCode = "offline"
        owner = null
        speakerName = null
        speakerId = null
        lastTerm = 0L
    }

    /** 경로 차단 배너가 걸려 있는가. */
    private fun pathBlocked(): Boolean =
        bannerCode == "net_blocked_wifi" || bannerCode == "net_blocked"

    /** 채널 끊김. 경로 차단 중이면 무시한다. */
    fun onLinkLost() {
        if (phase == Phase.OFF || pathBlocked()) return
        abortHot()
        phase = Phase.RECONNECTING
        speakerName = null
        speakerId = null
        owner = null
        bannerCode = "link_lost"
        lastTerm = 0L
    }

    /** 미디어 실패. onLinkReady가 푼다. 경로 차단 중이면 무시한다. */
    fun onMediaFailed() {
        if (phase == Phase.OFF || pathBlocked()) return
        abortHot()
        // Unlike onLinkLost and onOffline, this keeps lastTerm.
        phase = Phase.ERROR
        bannerCode = "media_failed"
        owner = null
        speakerName = null
        speakerId = null
    }

    /** 누름 시작. READY에서만 발언권을 요청하고 누른 포인터를 기억한다. */
    fun onDown(pointerId: Int, newPressId: String) {
        if (blockPointer != null || owner != null) return
        // In RECEIVING a press only shows busy; no token is spent and no request is sent.
        if (phase == Phase.RECEIVING) { bannerCode = "busy"; return }
        if (phase != Phase.READY) return
        // Example: with token 4, the press sets token and liveToken to 5; a later invalidate makes
        // token 6, so mayOpen(5) fails.
        token += 1; liveToken = token; owner = pointerId
        this.pressId = newPressId; turnId = null; renewSeq = 0; requestAt = clock(); bannerCode = null
        speakerName = null; speakerId = null
        phase = Phase.REQUESTING
        emit(Effect.RequestFloor(newPressId))
    }

    /** READY/RECEIVING에서 거절 배너를 건다. */
    fun refuse(code: String) {
        if (phase != Phase.READY && phase != Phase.RECEIVING) return
        bannerCode = code
        cue("deny")
    }

    /** 배너만 건다, 상태는 건드리지 않는다. */
    fun note(code: String?) {
        if (phase == Phase.OFF) return
        bannerCode = code
    }

    fun onUp(pointerId: Int) {
        // Swallows the UP of a gesture already ended by onInterrupt, onClosed or max_tx, then
        // clears the block.
        if (blockPointer == pointerId) { blockPointer = null; return }
        if (owner != pointerId) return
        when (phase) {
            Phase.REQUESTING -> {
                val pressId = pressId
                invalidate()
                owner = null; this.pressId = null; phase = Phase.READY
                pressId?.let { emit(Effect.CancelRequest(it)) }
            }
            Phase.PREPARING -> {
                val turnId = turnId
                // CloseMic names liveToken, the token OpenMic was sent with, since the engine may
                // still be opening.
                invalidate(); owner = null; micOpen = false
                emit(Effect.CloseMic(liveToken))
                turnId?.let { emit(Effect.AbortTurn(it)) }
                this.turnId = null; pressId = null
                phase = Phase.READY
            }
            Phase.TRANSMITTING -> endTx()
            else -> owner = null
        }
    }

    /** 시스템이 포인터를 뺏는다 — 정상 UP과 달리 진행 중인 송신을 중단한다. */
    fun onCancelInput(pointerId: Int) {
        if (blockPointer == pointerId) { blockPointer = null; return }
        if (owner != pointerId) return
        // Unlike onUp, a cancelled transmission is aborted, not ended with EndTurn; abortHot keeps
        // phase, so the check below still sees the old phase.
        abortHot()
        owner = null
        if (phase == Phase.REQUESTING || phase == Phase.PREPARING ||
            phase == Phase.TRANSMITTING || phase == Phase.DRAINING) phase = Phase.READY
    }

    fun onInterrupt(code: String) {
        // In READY or RECEIVING an interrupt changes nothing, not even the banner.
        if (!hot()) return
        val pointerId = owner
        abortHot()
        // 포인터를 막는다 — 이 제스처의 UP/CANCEL은 여전히 도착하므로 같은 누름이 되살아나면 안 된다.
        blockPointer = pointerId
        owner = null; phase = Phase.READY; bannerCode = code
        cue("deny")
    }

    fun onGrant(grant: Grant) {
        // Stale grants are dropped silently: wrong press, invalidated token, or no longer
        // REQUESTING.
        if (grant.pressRequestId != pressId || liveToken != token || phase != Phase.REQUESTING) return
        if (grant.sessionGeneration != sessionGeneration ||
            grant.floorTerm < lastTerm ||
            grant.leaseMs < PttMachine.MIN_LEASE_MS ||
            grant.turnId.isBlank()) {
            invalidate(); owner = null; pressId = null; phase = Phase.READY
            bannerCode = "denied:NOT_READY"
            if (grant.turnId.isNotBlank()) emit(Effect.AbortTurn(grant.turnId))
            cue("deny")
            return
        }
        lastTerm = grant.floorTerm
        turnId = grant.turnId; phase = Phase.PREPARING; grantAt = clock()
        // Example: grantAt 10_000 and leaseMs 1_000 give leaseDeadline 10_750 and nextRenew
        // 10_500.
        leaseDeadline = grantAt + grant.leaseMs - PttMachine.LEASE_MARGIN_MS
        nextRenew = grantAt + PttMachine.RENEW_EVERY_MS
        renewSeq = 0
        txRemainingMs = PttMachine.MAX_TX_MS; bannerCode = null
        emit(Effect.OpenMic(token, grant.turnId))
    }

    fun onAudioReady(openToken: Long) {
        // 살아 있는 토큰이 아니면 그 엔진을 닫는다.
        if (!mayOpen(openToken)) { emit(Effect.CloseMic(openToken)); return }
        // Audio time starts here, not at the grant, so frames in endTx leave out the preparing
        // delay.
        micOpen = true; audioAt = clock(); phase = Phase.TRANSMITTING
        cue("start")
    }

    fun onMicFailed(openToken: Long) {
        // An older engine's failure, or one arriving outside PREPARING and TRANSMITTING, closes
        // only that engine.
        if (openToken != liveToken || (phase != Phase.PREPARING && phase != Phase.TRANSMITTING)) {
            // 낡은 토큰이면 그 엔진만 닫는다.
            emit(Effect.CloseMic(openToken)); return
        }
        val turnId = turnId
        invalidate(); micOpen = false; owner = null
        emit(Effect.CloseMic(liveToken))
        turnId?.let { emit(Effect.AbortTurn(it)) }
        this.turnId = null; pressId = null
        phase = Phase.READY
        bannerCode = "mic_fail"; cue("deny")
    }

    fun onDeny(deniedPress: String, reason: String) {
        if (deniedPress != pressId || phase != Phase.REQUESTING) return
        invalidate(); owner = null; pressId = null; phase = Phase.READY
        bannerCode = "denied:$reason"; cue("deny")
    }

    fun onRenewed(renewedTurn: String, ok: Boolean, leaseMs: Long) {
        if (renewedTurn != turnId || (phase != Phase.TRANSMITTING && phase != Phase.PREPARING)) return
        // A refused renewal goes through onInterrupt, which blocks the pointer and shows
        // lease_lost.
        if (!ok) { onInterrupt("lease_lost"); return }
        val extended = clock() + leaseMs - PttMachine.LEASE_MARGIN_MS
        // Example: a renewal at 11_000 with leaseMs 1_000 gives 11_750; a smaller result never
        // shortens the deadline.
        if (extended > leaseDeadline) leaseDeadline = extended
    }

    /** @param reason 비었거나 "abort"/"drained"면 배너·cue 없이 닫는다. */
    fun onClosed(closedTurn: String, reason: String = "") {
        if (closedTurn != turnId ||
            (phase != Phase.TRANSMITTING && phase != Phase.DRAINING && phase != Phase.PREPARING)) return
        val wasTx = phase == Phase.TRANSMITTING || phase == Phase.PREPARING // phase 전이 전에 잡는다.
        val wasOwner = owner
        // Closing while DRAINING shows no banner or cue, because endTx already sent EndTurn and
        // the end cue.
        invalidate(); micOpen = false
        emit(Effect.CloseMic(liveToken))
        owner = null
        turnId = null; pressId = null
        if (phase != Phase.OFF && phase != Phase.RECONNECTING) phase = Phase.READY
        if (wasTx && reason.isNotBlank() && reason != "abort" && reason != "drained") {
            blockPointer = wasOwner // 이 제스처의 UP을 삼킨다.
            // Example: reason expired shows lease_lost; reason kicked shows closed:kicked.
            bannerCode = if (reason == "expired") "lease_lost" else "closed:$reason"
            cue("end")
        }
    }

    fun onPeer(name: String?, peerId: String?) {
        if (peerId != null && peerId == selfId) return // 제 송신을 남의 음성으로 받지 않는다.
        if (name != null && name.isNotBlank() &&
            (phase == Phase.TRANSMITTING || phase == Phase.DRAINING || phase == Phase.PREPARING)) {
            // 송신 중에 다른 발화자가 나타났다 — 우리 턴을 중단하고 수신으로 간다.
            abortHot()
            // abortHot sends AbortTurn here, except in DRAINING, where the turn has already ended.
            owner = null; phase = Phase.RECEIVING; speakerName = name; speakerId = peerId; bannerCode = null; return
        }
        if (name == null || name.isBlank()) {
            // 발화자가 사라지면 수신에서 READY로 돌아간다.
            if (phase == Phase.RECEIVING) { phase = Phase.READY; speakerName = null; speakerId = null }
            return
        }
        // REQUESTING 중이면 요청을 철회하고 수신으로 간다.
        if (phase == Phase.REQUESTING) {
            val pressId = pressId
            invalidate(); owner = null; this.pressId = null
            pressId?.let { emit(Effect.CancelRequest(it)) }
        }
        // In OFF, CONNECTING, RECONNECTING or ERROR a peer name changes nothing.
        if (phase == Phase.READY || phase == Phase.RECEIVING || phase == Phase.REQUESTING) {
            phase = Phase.RECEIVING; speakerName = name; speakerId = peerId; bannerCode = null
        }
    }

    /** 주기 처리: 요청·오디오 준비 시간 초과, 임대 만료, 최대 송신 시간, 갱신, 드레인 종료. */
    fun tick() {
        val now = clock()
        // Example: with requestAt 5_000, the first tick at or after 5_800 times out. No return
        // follows, but READY matches none of the later checks.
        if (phase == Phase.REQUESTING && now - requestAt >= PttMachine.REQUEST_TIMEOUT_MS) {
            val pressId = pressId
            invalidate(); owner = null; this.pressId = null; phase = Phase.READY
            bannerCode = "timeout"
            pressId?.let { emit(Effect.CancelRequest(it)) }
            cue("deny")
        }
        // onMicFailed gets liveToken, so it takes its full abort path; mic_slow then replaces its
        // mic_fail banner.
        if (phase == Phase.PREPARING && now - grantAt >= PttMachine.AUDIO_READY_TIMEOUT_MS) {
            // 엔진이 제때 준비되지 않았다 — 마이크 실패로 처리하고 배너를 바꾼다.
            onMicFailed(liveToken); bannerCode = "mic_slow"
            return
        }
        if (phase == Phase.PREPARING || phase == Phase.TRANSMITTING) {
            // Lease expiry is checked before the transmit limit, so a lapsed lease reports
            // lease_lost.
            if (now >= leaseDeadline) { onInterrupt("lease_lost"); return }
            val elapsed = now - grantAt
            // Counted from the grant: 12_000 ms after it, 18_000 remain; never below 0.
            txRemainingMs = (PttMachine.MAX_TX_MS - elapsed).coerceAtLeast(0)
            if (phase == Phase.TRANSMITTING && elapsed >= PttMachine.MAX_TX_MS) {
                // 포인터를 막는다 — 붙든 채 최대 송신 시간을 넘기면 같은 누름이 새 요청이 되면 안 된다.
                blockPointer = owner
                endTx(); bannerCode = "max_tx"; return
            }
            if (now >= nextRenew) {
                // With no turn id the tick returns, skipping the drain check.
                val turnId = turnId ?: return
                emit(Effect.Renew(turnId, ++renewSeq))
                nextRenew = now + PttMachine.RENEW_EVERY_MS
            }
        }
        // DRAINING keeps turnId and pressId until drainUntil, so a late onClosed can still match.
        if (phase == Phase.DRAINING && now >= drainUntil) {
            phase = Phase.READY; turnId = null; pressId = null; txRemainingMs = null
        }
    }

    private fun endTx() {
        val turnId = turnId
        val speaksMs = (clock() - audioAt).coerceAtLeast(0) // 턴 길이는 음성이 나간 시간이다.
        // Example: 1_030 ms of audio gives 51 frames, rounded down.
        val frames = speaksMs / PttMachine.FRAME_MS
        invalidate(); owner = null; micOpen = false
        emit(Effect.CloseMic(liveToken))
        turnId?.let { emit(Effect.EndTurn(it, frames)) }
        cue("end")
        phase = Phase.DRAINING; drainUntil = clock() + PttMachine.DRAIN_MS
        txRemainingMs = null
    }

    private fun abortHot() {
        // Phase is left unchanged in both branches; callers choose what comes next.
        if (!hot()) {
            // 비점유 경로: 토큰만 올리고 열린 마이크가 있으면 닫는다.
            invalidate()
            if (micOpen) { micOpen = false; emit(Effect.CloseMic(liveToken)) }
            return
        }
        val turnId = turnId
        val pressId = pressId
        val requesting = phase == Phase.REQUESTING
        val draining = phase == Phase.DRAINING
        invalidate(); micOpen = false
        emit(Effect.CloseMic(liveToken))
        when {
            requesting -> pressId?.let { emit(Effect.CancelRequest(it)) }
            turnId != null && !draining -> emit(Effect.AbortTurn(turnId))
        }
        // DRAINING이면 이미 EndTurn을 보냈으므로 AbortTurn을 보내지 않는다.
        owner = null; this.turnId = null; this.pressId = null; txRemainingMs = null
    }

    private fun hot(): Boolean =
        phase == Phase.REQUESTING || phase == Phase.PREPARING || phase == Phase.TRANSMITTING || phase == Phase.DRAINING

    /**
     * The counter only grows, so once this runs an earlier liveToken can never match again.
     */
    private fun invalidate() { token += 1 }

    /**
     * cuesEnabled suppresses only Cue effects; all other effects are still emitted.
     */
    private fun cue(kind: String) { if (cuesEnabled) emit(Effect.Cue(kind)) }

    /**
     * Effects go out in emit order; where both are sent, CloseMic comes before AbortTurn or
     * EndTurn.
     */
    private fun emit(effect: Effect) {
        onEffect(effect)
    }

    /**
     * All values are milliseconds on the clock's scale; a 1_000 ms lease less the 250 margin
     * leaves 750 ms, enough for one renewal at 500.
     */
    companion object {
        const val REQUEST_TIMEOUT_MS = 800L
        const val AUDIO_READY_TIMEOUT_MS = 1_500L
        const val LEASE_MARGIN_MS = 250L
        const val MAX_TX_MS = 30_000L
        const val RENEW_EVERY_MS = 500L
        const val MIN_LEASE_MS = 1_000L
        const val FRAME_MS = 20L
        const val DRAIN_MS = 120L
    }
}
