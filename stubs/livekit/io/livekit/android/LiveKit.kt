// Stand-in for the LiveKit Android SDK (no real media): the entry point and its options.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    /** A new room, not yet connected. */
    fun create(appContext: Context, overrides: LiveKitOverrides): Room = Room()
}

class LiveKitOverrides(val audioOptions: AudioOptions)

class AudioOptions(val useLowLatency: Boolean)

class ConnectOptions(
    val iceServers: List<PeerConnection.IceServer>,
    val rtcConfig: PeerConnection.RTCConfiguration,
)
