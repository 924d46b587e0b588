// Stand-in for the LiveKit Android SDK's audio output switch (no real audio device).
package io.livekit.android.audio

class AudioDevice(val name: String)

class AudioSwitchHandler {
    val availableAudioDevices: List<AudioDevice> =
        listOf(AudioDevice("Earpiece"), AudioDevice("Speakerphone"))

    @Volatile
    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
    }
}
