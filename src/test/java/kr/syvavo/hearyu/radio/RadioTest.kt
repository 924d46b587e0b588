package kr.syvavo.hearyu.radio

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.ptt.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RadioTest : AppTest() {
    private lateinit var owner: Peer
    private lateinit var channelId: String

    private val phase get() = RadioRuntime.ui.value.phase

    /** This phone ("하늘") joins the owner's channel, opens it from Home, and the radio connects. */
    private fun onAir() {
        registerHere("하늘")
        owner = Peer("지수")
        channelId = owner.create("산책").id
        api.join(store.serverUrl, store.deviceToken, owner.invite(channelId).code)
        owner.openControl(channelId)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        click("산책")
        waitFor("READY") { phase == Phase.READY }
        waitForText("지금 말하는 사람 없음")
    }

    private fun press() = rule.onNodeWithTag("ptt").performTouchInput { down(center) }
    private fun release() = rule.onNodeWithTag("ptt").performTouchInput { up() }

    /**
     * Holds the button until the mic is open. The grant is let in without moving the main looper's
     * clock: 800 ms of it withdraw the request, and pump moves it faster than the network answers.
     */
    private fun holdUntilTransmitting() {
        press()
        val end = System.currentTimeMillis() + 8000
        while (phase == Phase.REQUESTING || phase == Phase.READY) {
            check(System.currentTimeMillis() < end) { "no grant" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor("TRANSMITTING") { phase == Phase.TRANSMITTING }
    }

    /** This phone's media room, read from the engine (private field). */
    private fun myRoom(): Room = RadioEngine::class.java.getDeclaredField("room")
        .apply { isAccessible = true }.get(RadioRuntime.engine) as Room

    private fun volumeOf(deviceId: String): Double? =
        (myRoom().remoteParticipants[Participant.Identity(deviceId)]?.trackPublications?.values?.first()?.track
            as? RemoteAudioTrack)?.volume

    /** The next FLOOR push the peer gets with this active state. */
    private fun Peer.floor(active: Boolean) = generateSequence { expect("FLOOR") }.first { it.getBoolean("active") == active }

    @Test fun holdToTalkSendsRenewsPastTheLeaseAndReleaseEndsTheTurn() {
        onAir()
        holdUntilTransmitting()
        val floor = owner.floor(true)
        assertEquals(store.deviceId, floor.getString("speaker_device_id"))
        assertEquals("하늘", floor.getString("speaker_name"))
        waitForText("말해도 됩니다")
        assertTrue(myRoom().localParticipant.microphoneEnabled)
        // A second finger neither starts another press nor ends this one.
        rule.onNodeWithTag("ptt").performTouchInput { down(1, center + Offset(30f, 0f)) }
        pump(200)
        rule.onNodeWithTag("ptt").performTouchInput { up(1) }
        pump(200)
        assertEquals(Phase.TRANSMITTING, phase)
        // Renewals hold the turn past the server's 3 s lease (real time).
        val until = System.currentTimeMillis() + 3800
        while (System.currentTimeMillis() < until) pump(200)
        assertEquals(Phase.TRANSMITTING, phase)
        assertTrue(owner.inbox.none { it.optString("type") == "FLOOR" && !it.getBoolean("active") })
        release()
        owner.floor(false)
        waitFor("READY again") { phase == Phase.READY }
        assertFalse(myRoom().localParticipant.microphoneEnabled)
        waitForText("지금 말하는 사람 없음")
    }

    @Test fun hearsOnlyTheCurrentSpeakerAndAPressMeanwhileIsBusy() {
        onAir()
        val other = Peer("민수")
        other.join(owner.invite(channelId).code)
        owner.joinMedia(channelId)
        other.joinMedia(channelId)
        val turn = owner.speak()
        waitFor("RECEIVING") { phase == Phase.RECEIVING }
        waitForText("지수 말하는 중")
        waitFor("receive gate") { volumeOf(owner.id) == 1.0 && volumeOf(other.id) == 0.0 }
        // A press while another phone speaks is refused with the busy copy.
        press()
        waitForText("눌러 둔 말은 예약되지 않아요.")
        release()
        assertEquals(Phase.RECEIVING, phase)
        // Muting the speaker on this phone silences its track.
        RadioRuntime.setMuted(owner.id, true)
        pump()
        assertEquals(0.0, volumeOf(owner.id)!!, 0.0)
        waitForText("지금 말하는 사람은 내 휴대폰에서 소리를 꺼 두었어요.")
        RadioRuntime.setMuted(owner.id, false)
        // Listening stopped on this phone silences the speaker too, until it is resumed.
        click("듣기 멈추기")
        waitForText("듣기 다시 시작")
        assertEquals(0.0, volumeOf(owner.id)!!, 0.0)
        click("듣기 다시 시작")
        waitForText("듣기 멈추기")
        assertEquals(1.0, volumeOf(owner.id)!!, 0.0)
        owner.endTurn(turn)
        waitFor("READY") { phase == Phase.READY }
    }

    @Test fun aLeaseTheServerLetsRunOutClosesTheMic() {
        onAir()
        server.leaseMs = 1000
        holdUntilTransmitting()
        val since = SystemClock.elapsedRealtime()
        // The main looper stands still: no renewal goes out and the server's lease runs out.
        Thread.sleep(1500)
        owner.floor(false)
        waitForText("송신이 끊겨 마이크를 닫았어요")
        // Closed by the server's TURN_CLOSED (expired), before any renewal of this phone was due.
        assertTrue(SystemClock.elapsedRealtime() - since < 450)
        assertEquals(Phase.READY, phase)
        assertFalse(myRoom().localParticipant.microphoneEnabled)
        release()
    }

    @Test fun thirtySecondsOfHoldingCloseTheMic() {
        onAir()
        server.leaseMs = 120_000
        holdUntilTransmitting()
        pump(30_000)
        waitForText("30초가 끝나 마이크를 닫았어요")
        owner.floor(false)
        assertFalse(myRoom().localParticipant.microphoneEnabled)
        release()
        pump(300)
        assertEquals(Phase.READY, phase)
    }

    @Test fun listenOnlySetByTheOwnerRefusesThePress() {
        onAir()
        api.patchMember(server.baseUrl, owner.token, channelId, store.deviceId, null, true)
        waitForText("방장이 듣기만 하도록 바꿔 두었어요.")
        press()
        waitForText("듣기만 할 수 있어요")
        release()
        pump()
        assertEquals(Phase.READY, phase)
        assertTrue(owner.inbox.none { it.optString("type") == "FLOOR" && it.getBoolean("active") })
    }

    @Test fun aKickByTheOwnerEjectsToTheNotice() {
        onAir()
        api.kick(server.baseUrl, owner.token, channelId, store.deviceId)
        waitForText("방장이 채널에서 내보냈어요")
        waitForText("무전이 꺼졌어요")
        assertNull(RadioRuntime.engine)
        assertEquals(Phase.OFF, phase)
    }

    @Test fun nextOutputAndRadioOff() {
        onAir()
        waitForText("출력: 수화기")
        click("출력 바꾸기")
        waitForText("출력: 스피커")
        click("무전 끄기")
        waitForText("내 채널")
        assertNull(RadioRuntime.engine)
        assertNull(RadioRuntime.channel)
    }

    @Test fun backgroundingCancelsAPressInProgress() {
        onAir()
        server.leaseMs = 60_000 // only the cancel can free the floor
        holdUntilTransmitting()
        owner.floor(true)
        scenario!!.moveToState(Lifecycle.State.CREATED)
        owner.floor(false)
        waitFor("READY") { phase == Phase.READY }
        assertFalse(myRoom().localParticipant.microphoneEnabled)
    }
}
