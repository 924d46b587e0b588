/*
 * Drives PttMachine, the push-to-talk state machine, through its event methods with a hand-set
 * clock, and records every Effect it emits in order. Every test begins from a machine with self id
 * me at generation 7, powered on and with its link ready. Time moves only when a test changes now,
 * and time limits are checked only on tick(). The expect helper checks the phase, the banner code
 * and the exact effect list since the previous check, then clears the list. transmit and release
 * wrap the usual down, grant, audio-ready and up, drain sequences. The tests use them to reach
 * transmitting quickly before probing timeouts, refusals, peers, link trouble and the MicGate
 * token rule.
 */
package kr.syvavo.hearyu.ptt

import kr.syvavo.hearyu.ptt.Effect.AbortTurn
import kr.syvavo.hearyu.ptt.Effect.CancelRequest
import kr.syvavo.hearyu.ptt.Effect.CloseMic
import kr.syvavo.hearyu.ptt.Effect.Cue
import kr.syvavo.hearyu.ptt.Effect.EndTurn
import kr.syvavo.hearyu.ptt.Effect.OpenMic
import kr.syvavo.hearyu.ptt.Effect.Renew
import kr.syvavo.hearyu.ptt.Effect.RequestFloor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PttMachineTest {
    /**
     * The machine reads this variable through its clock lambda, so every boundary can be hit to
     * the millisecond.
     */
    private var now = 10_000L
    /**
     * Effects in emission order, compared and cleared by expect.
     */
    private val fx = mutableListOf<Effect>()
    private lateinit var m: PttMachine

    @Before
    fun setUp() = start()

    /**
     * Setup emits no effects: every test's first expect after a press lists RequestFloor first.
     * Generation 7 is what grant defaults to, so gen 8 is a mismatch.
     */
    private fun start(cues: Boolean = true) {
        fx.clear()
        m = PttMachine({ now }, cues) { fx += it }
        m.setSelf("me", 7)
        m.powerOn()
        m.onLinkReady()
    }

    /** Asserts the phase, the banner and the effects emitted since the last check. */
    private fun expect(phase: Phase, banner: String?, vararg effects: Effect) {
        assertEquals(phase, m.phase)
        assertEquals(banner, m.bannerCode)
        // List equality, so both order and count of effects matter.
        assertEquals(effects.toList(), fx.toList())
        fx.clear()
    }

    /**
     * term 1, generation 7 and a 5 s lease pass every check after a fresh start. The fourth value
     * is always 0 here.
     */
    private fun grant(press: String, turn: String = "t-$press", term: Long = 1, gen: Long = 7, lease: Long = 5_000) =
        Grant(press, turn, term, 0, gen, lease)

    /** down → grant (+100 ms) → audio ready (+100 ms); returns the mic token. */
    private fun transmit(press: String, term: Long = 1, lease: Long = 5_000): Long {
        m.onDown(1, press)
        now += 100; m.onGrant(grant(press, term = term, lease = lease))
        // The mic token is only known from the OpenMic effect, so it is read before audio is
        // reported ready.
        val token = (fx.last() as OpenMic).token
        now += 100; m.onAudioReady(token)
        // Leaves fx empty and now 200 ms later than at the press.
        expect(Phase.TRANSMITTING, null, RequestFloor(press), OpenMic(token, "t-$press"), Cue("start"))
        return token
    }

    /** Releases pointer 1 and lets the drain run out. */
    private fun release() {
        // The drain is not inspected; fx is cleared so the caller starts clean in READY.
        m.onUp(1); now += PttMachine.DRAIN_MS; m.tick(); fx.clear()
    }

    @Test
    fun happyPathRequestsOpensRenewsEndsAndDrains() {
        m.onDown(1, "p1")
        expect(Phase.REQUESTING, null, RequestFloor("p1"))
        // The first renewal and the 30 s limit are both timed from this grant.
        now = 10_100; m.onGrant(grant("p1", turn = "t1"))
        val token = (fx.single() as OpenMic).token
        expect(Phase.PREPARING, null, OpenMic(token, "t1"))
        assertFalse(m.micOpen)
        now = 10_200; m.onAudioReady(token)
        expect(Phase.TRANSMITTING, null, Cue("start"))
        assertTrue(m.micOpen)

        // Renewals: the first at grant + 500 with sequence 1, then every 500 ms.
        now = 10_599; m.tick(); expect(Phase.TRANSMITTING, null)
        now = 10_600; m.tick(); expect(Phase.TRANSMITTING, null, Renew("t1", 1))
        now = 11_099; m.tick(); expect(Phase.TRANSMITTING, null)
        now = 11_100; m.tick(); expect(Phase.TRANSMITTING, null, Renew("t1", 2))
        // The 30 s limit runs from the grant at 10_100, not from audio: 30_000 − (11_100 − 10_100)
        // = 29_000.
        assertEquals(29_000L, m.txRemainingMs)

        // 2_019 ms of audio since onAudioReady (not since the grant) → 100 frames of 20 ms.
        now = 12_219; m.onUp(1)
        // The up closes the mic and ends the turn normally, with the end cue last.
        expect(Phase.DRAINING, null, CloseMic(token), EndTurn("t1", 100), Cue("end"))
        assertFalse(m.micOpen)
        assertNull(m.txRemainingMs)
        now = 12_338; m.tick(); expect(Phase.DRAINING, null)
        // The drain ends at 12_339, 120 ms after the up; at 119 ms it is still draining.
        now = 12_339; m.tick(); expect(Phase.READY, null)
        assertNull(m.turnId)
    }

    @Test
    fun downIsIgnoredForASecondFingerAndShowsBusyWhileReceiving() {
        m.onDown(1, "p1"); fx.clear()
        // The second finger's down and up both do nothing, and the first press keeps its id.
        m.onDown(2, "p2"); m.onUp(2)
        expect(Phase.REQUESTING, null)
        assertEquals("p1", m.pressId)

        start()
        m.onPeer("Kim", "k1")
        m.onDown(1, "p1")
        // While receiving, a press only sets the busy banner and sends no request.
        expect(Phase.RECEIVING, "busy")
    }

    @Test
    fun upWhileRequestingCancelsAndStaleGrantsAreDropped() {
        m.onDown(1, "p1"); m.onUp(1)
        // Up before any grant cancels the request, and the late grant for p1 then emits nothing,
        // not even an AbortTurn.
        expect(Phase.READY, null, RequestFloor("p1"), CancelRequest("p1"))
        m.onGrant(grant("p1"))
        expect(Phase.READY, null)

        // A grant for the earlier press does not serve the new one.
        m.onDown(1, "p2"); m.onGrant(grant("p1"))
        expect(Phase.REQUESTING, null, RequestFloor("p2"))
    }

    @Test
    fun invalidGrantsAndDeniesRefuseTheFloor() {
        transmit("p0", term = 5) // sets the floor-term bar for later grants
        release()
        // One failing check each: generation 8 versus 7, term 4 below the bar of 5, lease 999
        // under 1_000, and a blank turn id.
        val bad = listOf(grant("p1", gen = 8), grant("p2", term = 4), grant("p3", lease = 999), grant("p4", turn = " "))
        for (g in bad) {
            // Pressing with the grant's own press id makes each grant match the live press, so
            // only its invalid field refuses it.
            m.onDown(1, g.pressRequestId); fx.clear()
            m.onGrant(g)
            // A blank turn leaves nothing to abort, so only the deny cue is emitted.
            if (g.turnId.isBlank()) expect(Phase.READY, "denied:NOT_READY", Cue("deny"))
            else expect(Phase.READY, "denied:NOT_READY", AbortTurn(g.turnId), Cue("deny"))
        }
        // The same floor term and the minimum lease are accepted.
        m.onDown(1, "p5"); fx.clear()
        m.onGrant(grant("p5", term = 5, lease = 1_000))
        assertEquals(Phase.PREPARING, m.phase)

        start()
        m.onDown(1, "p1"); fx.clear()
        // A deny for another press is ignored; the matching one sets denied:BUSY, and a grant
        // after it is dropped.
        m.onDeny("other", "BUSY")
        expect(Phase.REQUESTING, null)
        m.onDeny("p1", "BUSY")
        expect(Phase.READY, "denied:BUSY", Cue("deny"))
        m.onGrant(grant("p1"))
        expect(Phase.READY, "denied:BUSY")
    }

    @Test
    fun unansweredRequestTimesOutAt800Ms() {
        m.onDown(1, "p1"); fx.clear()
        // The press was at 10_000, so the timeout lands at exactly 800 ms.
        now = 10_799; m.tick()
        expect(Phase.REQUESTING, null)
        now = 10_800; m.tick()
        expect(Phase.READY, "timeout", CancelRequest("p1"), Cue("deny"))
    }

    @Test
    fun audioNotReadyIn1500MsIsMicSlowAndALateEngineIsClosed() {
        m.onDown(1, "p1")
        now = 10_100; m.onGrant(grant("p1", turn = "t1"))
        val token = (fx.last() as OpenMic).token
        now = 11_599; m.tick(); fx.clear()
        assertEquals(Phase.PREPARING, m.phase)
        // 11_600 is 1_500 ms after the grant at 10_100, when the machine gives up with mic_slow.
        now = 11_600; m.tick()
        expect(Phase.READY, "mic_slow", CloseMic(token), AbortTurn("t1"), Cue("deny"))
        // An engine reporting ready late is told to close again and the mic stays closed.
        m.onAudioReady(token)
        expect(Phase.READY, "mic_slow", CloseMic(token))
        assertFalse(m.micOpen)
    }

    @Test
    fun leaseExpiryWinsOverMaxTxAndBlocksTheSameGesture() {
        // Lease 1_000 granted at 10_100: deadline 10_850. At 30 s after the grant both the lease
        // and max TX are past: the lease wins.
        val token = transmit("p1", lease = 1_000)
        now = 10_100 + 30_000; m.tick()
        expect(Phase.READY, "lease_lost", CloseMic(token), AbortTurn("t-p1"), Cue("deny"))
        // With pointer 1 still held, a second finger's down is ignored, and lifting pointer 1
        // emits nothing. The next fresh press clears the banner.
        m.onDown(2, "x"); m.onUp(1)
        expect(Phase.READY, "lease_lost")
        m.onDown(1, "p2")
        expect(Phase.REQUESTING, null, RequestFloor("p2"))
    }

    @Test
    fun renewalsExtendButNeverShortenTheLeaseAndARefusalLosesIt() {
        transmit("p1", lease = 1_000) // granted at 10_100: deadline 10_850
        // The new deadline counts from the renewal: 10_600 + 5_000 − 250 = 15_350, the same 250 ms
        // margin as 10_100 + 1_000 − 250 = 10_850.
        now = 10_600; m.onRenewed("t-p1", true, 5_000) // → 15_350
        now = 10_700; m.onRenewed("t-p1", true, 1_000) // 11_450 would shorten it
        // A refusal for another turn does not touch ours.
        m.onRenewed("other", false, 0)
        now = 15_349; m.tick(); fx.clear()
        assertEquals(Phase.TRANSMITTING, m.phase)
        now = 15_350; m.tick()
        assertEquals("lease_lost", m.bannerCode)

        start()
        val token = transmit("p2")
        // A refused renewal of our own turn loses the lease at once, without waiting for the
        // deadline.
        m.onRenewed("t-p2", false, 0)
        expect(Phase.READY, "lease_lost", CloseMic(token), AbortTurn("t-p2"), Cue("deny"))
    }

    @Test
    fun holdingFor30SecondsEndsTheTurnAndBlocksThePointerUntilItsUp() {
        val token = transmit("p1", lease = 60_000) // grant 10_100, audio 10_200
        now = 40_099; m.tick(); fx.clear()
        assertEquals(Phase.TRANSMITTING, m.phase)
        // The limit falls at 10_100 + 30_000 = 40_100, so one millisecond is left.
        assertEquals(1L, m.txRemainingMs)
        now = 40_100; m.tick()
        // Ends normally with EndTurn rather than AbortTurn, counting (40_100 − 10_200) / 20 =
        // 1_495 frames from audio ready.
        expect(Phase.DRAINING, "max_tx", CloseMic(token), EndTurn("t-p1", (40_100 - 10_200) / 20L), Cue("end"))

        // After the 120 ms drain the machine is READY but keeps max_tx until a fresh press.
        now += 120; m.tick()
        m.onDown(2, "x"); m.onUp(1)
        expect(Phase.READY, "max_tx")
        m.onDown(1, "p2")
        expect(Phase.REQUESTING, null, RequestFloor("p2"))
    }

    @Test
    fun closedByServerIsLoudOnlyForRealReasons() {
        // Only expired and kicked are loud; expired maps to lease_lost, and abort, drained and an
        // empty reason close quietly.
        val cases = mapOf("expired" to "lease_lost", "kicked" to "closed:kicked", "abort" to null, "drained" to null, "" to null)
        for ((reason, banner) in cases) {
            start()
            val token = transmit("p1")
            // A close for another turn is ignored.
            m.onClosed("other", reason)
            expect(Phase.TRANSMITTING, null)
            m.onClosed("t-p1", reason)
            // Neither kind of close sends AbortTurn; only a loud close adds the end cue and a
            // banner.
            if (banner != null) expect(Phase.READY, banner, CloseMic(token), Cue("end"))
            else expect(Phase.READY, null, CloseMic(token))
            // A loud close swallows the same gesture: a down is refused until pointer 1 is up.
            m.onDown(2, "p2")
            // After a quiet close, even a second finger can request the floor. The reason is the
            // assertion message.
            assertEquals(reason, if (banner != null) Phase.READY else Phase.REQUESTING, m.phase)
        }
    }

    @Test
    fun peersCancelOrAbortOwnPressAndTheirLeavingReturnsToReady() {
        m.onDown(1, "p1"); fx.clear()
        m.onPeer(" ", "k0") // a speaker leaving does not touch our own press
        expect(Phase.REQUESTING, null)
        m.onPeer("Kim", "k1")
        // A peer starting to speak cancels our pending request and records the speaker's name and
        // id.
        expect(Phase.RECEIVING, null, CancelRequest("p1"))
        assertEquals("Kim" to "k1", m.speakerName to m.speakerId)
        m.onGrant(grant("p1"))
        expect(Phase.RECEIVING, null)

        m.onPeer(null, null)
        // The speaker leaving returns the machine to READY and clears both speaker fields.
        expect(Phase.READY, null)
        assertEquals(null to null, m.speakerName to m.speakerId)

        val token = transmit("p2")
        m.onPeer("Me", "me") // our own voice coming back is not a peer
        expect(Phase.TRANSMITTING, null)
        m.onPeer("Lee", "l1")
        // A peer taking over while we transmit aborts our turn without a cue.
        expect(Phase.RECEIVING, null, CloseMic(token), AbortTurn("t-p2"))
        assertEquals("Lee", m.speakerName)
        m.onUp(1)
        expect(Phase.RECEIVING, null)

        // While draining, EndTurn is already out: the mic closes but no AbortTurn follows.
        m.onPeer(null, null)
        val t3 = transmit("p3")
        m.onUp(1); fx.clear()
        m.onPeer("Lee", "l1")
        // Draining already closed t3 at the up, yet the peer still makes the machine emit a second
        // CloseMic for it.
        expect(Phase.RECEIVING, null, CloseMic(t3))
    }

    @Test
    fun interruptActsOnlyOnAHotPress() {
        // In READY or RECEIVING there is no press, so an interrupt changes nothing.
        m.onInterrupt("call")
        expect(Phase.READY, null)
        m.onPeer("Kim", "k1")
        m.onInterrupt("call")
        expect(Phase.RECEIVING, null)

        start()
        val token = transmit("p1")
        m.onInterrupt("call")
        // The interrupt's reason becomes the banner.
        expect(Phase.READY, "call", CloseMic(token), AbortTurn("t-p1"), Cue("deny"))
        m.onUp(1); m.onDown(1, "p2")
        expect(Phase.REQUESTING, null, RequestFloor("p2"))
    }

    @Test
    fun releaseBeforeAudioSystemCancelAndPowerOffAbortTheTurnInsteadOfEndingIt() {
        m.onDown(1, "p1"); m.onGrant(grant("p1"))
        val token = (fx.last() as OpenMic).token
        fx.clear()
        m.onUp(1)
        // A release before audio is ready aborts the turn, and no cue is played.
        expect(Phase.READY, null, CloseMic(token), AbortTurn("t-p1"))

        val t2 = transmit("p2")
        // A cancelled input and powerOff abort the turn the same way, without a cue; powerOff also
        // moves to OFF.
        m.onCancelInput(1)
        expect(Phase.READY, null, CloseMic(t2), AbortTurn("t-p2"))

        val t3 = transmit("p3")
        m.powerOff()
        expect(Phase.OFF, null, CloseMic(t3), AbortTurn("t-p3"))
    }

    @Test
    fun linkTroubleSetsBannersAndLinkReadyClearsOnlyThose() {
        val token = transmit("p1", term = 5)
        // A ready link while already transmitting changes nothing.
        m.onLinkReady()
        expect(Phase.TRANSMITTING, null)
        m.onLinkLost()
        // Losing the link aborts the live turn and enters RECONNECTING.
        expect(Phase.RECONNECTING, "link_lost", CloseMic(token), AbortTurn("t-p1"))
        m.onLinkReady()
        expect(Phase.READY, null)
        transmit("p2", term = 1) // the floor term resets with the link
        release()

        m.onOffline()
        // Offline and media failure each put the machine in ERROR with their own banner, and a
        // ready link clears them.
        expect(Phase.ERROR, "offline")
        m.onLinkReady()
        expect(Phase.READY, null)
        m.onMediaFailed()
        expect(Phase.ERROR, "media_failed")
        m.onLinkReady()
        expect(Phase.READY, null)

        // A path block is not overwritten by later link trouble, and link ready clears it.
        for ((wifi, banner) in listOf(true to "net_blocked_wifi", false to "net_blocked")) {
            m.onPathBlocked(wifi)
            // After a path block, later offline, link-lost and media-failed events leave the phase
            // at ERROR and keep the path-block banner.
            m.onOffline(); m.onLinkLost(); m.onMediaFailed()
            expect(Phase.ERROR, banner)
            m.onLinkReady()
            expect(Phase.READY, null)
        }

        // Any other banner survives the reconnect.
        m.onMediaFailed(); m.note("mic_denied"); m.onLinkReady()
        // mic_denied is not link trouble, so it outlives the ready link.
        expect(Phase.READY, "mic_denied")
    }

    @Test
    fun cuesCanBeTurnedOffAndNotesSetOrClearTheBanner() {
        start(cues = false)
        m.onDown(1, "p1"); m.onGrant(grant("p1"))
        val token = (fx.last() as OpenMic).token
        m.onAudioReady(token); m.onUp(1)
        m.refuse("listen_only")
        // With cues off no Cue appears. EndTurn counts 0 frames because audio-ready and the up
        // happen at the same instant, and refusing while draining emits nothing.
        expect(Phase.DRAINING, null, RequestFloor("p1"), OpenMic(token, "t-p1"), CloseMic(token), EndTurn("t-p1", 0))
        now += 120; m.tick()
        m.refuse("listen_only")
        // Once READY, refuse sets the banner; with cues still off no Cue is emitted.
        expect(Phase.READY, "listen_only")
        m.cuesEnabled = true
        // Cues can be switched on at run time and apply immediately.
        m.refuse("listen_only")
        expect(Phase.READY, "listen_only", Cue("deny"))

        // note(null) clears the banner and note(code) sets it, but while OFF a note is ignored.
        m.note(null)
        expect(Phase.READY, null)
        m.note("route_paused")
        expect(Phase.READY, "route_paused")
        m.powerOff(); m.note("busy")
        expect(Phase.OFF, null)
    }

    @Test
    fun micGateClosesOnlyForTheNewestOrNewerToken() {
        // Before any open, token 0 already counts as closable.
        val gate = MicGate()
        assertTrue(gate.shouldClose(0))
        gate.opened(5)
        // Opening an older token does not lower the newest one, which stays 5; only 5 or newer may
        // close the mic.
        gate.opened(3)
        assertFalse(gate.shouldClose(4))
        assertTrue(gate.shouldClose(5))
        assertTrue(gate.shouldClose(6))
    }
}
