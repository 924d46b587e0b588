package kr.syvavo.hearyu.radio

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay

/** 짧은 신호음(~120ms)을 STREAM_MUSIC으로 낸다. 실패는 무시한다. */
private suspend inline fun playCueTone(tone: Int) = runCatching {
    val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    gen.startTone(tone, 90)
    // Waits past the 90 ms tone so release does not cut it short.
    delay(120)
    gen.release()
}
