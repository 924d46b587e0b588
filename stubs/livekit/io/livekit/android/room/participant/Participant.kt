// Stand-in for the LiveKit Android SDK (no real media): the phones in a room.
package io.livekit.android.room.participant

import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import org.json.JSONObject

open class Participant(val identity: Identity?) {
    data class Identity(val value: String)

    /** No sound here: always silence. */
    val audioLevel: Float get() = 0f
}

/** Another phone in the room, with its one audio track. */
class RemoteParticipant(identity: Identity) : Participant(identity) {
    val trackPublications: Map<String, TrackPublication> = "TR_${identity.value}".let { sid ->
        mapOf(sid to TrackPublication(sid, Track.Kind.AUDIO, RemoteAudioTrack()))
    }
}

/** This phone: its microphone is on or off as asked, and on only while the room is connected. */
class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    @Volatile
    var microphoneEnabled = false
        private set
    private var micMs = 0L
    private var micSince = 0L

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        mic(enabled && room.connected)
        room.send(JSONObject().put("type", "mic").put("enabled", microphoneEnabled))
        return microphoneEnabled == enabled
    }

    @Synchronized
    internal fun mic(on: Boolean) {
        if (on == microphoneEnabled) return
        val now = SystemClock.elapsedRealtime()
        if (on) micSince = now else micMs += now - micSince
        microphoneEnabled = on
    }

    /** One packet per 20 ms that the microphone was on. */
    @Synchronized
    internal fun packetsSent(): Long =
        (micMs + if (microphoneEnabled) SystemClock.elapsedRealtime() - micSince else 0L) / 20
}
