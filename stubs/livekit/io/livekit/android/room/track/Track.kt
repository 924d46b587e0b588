// Stand-in for the LiveKit Android SDK (no real media): tracks and their publications.
package io.livekit.android.room.track

open class Track {
    enum class Kind { AUDIO }
}

class RemoteAudioTrack : Track() {
    /** The last volume set (0.0 silent, 1.0 full); no sound is played. */
    @Volatile
    var volume: Double = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class TrackPublication(val sid: String, val kind: Track.Kind, val track: Track?)
