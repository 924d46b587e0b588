package kr.syvavo.hearyu.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kr.syvavo.hearyu.radio.RadioRuntime

internal suspend fun AwaitPointerEventScope.pttGesture() {
    val down = awaitFirstDown()
    // The same id keys down, up and cancel, so every call matches this press.
    val sourceId = down.id.value.hashCode()
    RadioRuntime.down(sourceId)

    var lifted = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // An event without this pointer ends the gesture unreleased, so it is cancelled.
            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!pointer.pressed) {
                lifted = true
                break
            }
        }
    } finally {
        // Only a released pointer completes the transmission; a lost pointer, a failure or a
        // cancelled gesture cancels it, once.
        if (lifted) {
            RadioRuntime.up(sourceId)
        } else {
            RadioRuntime.cancel(sourceId)
        }
    }
}
