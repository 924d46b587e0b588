/*
 * Runs pttGesture once per gesture on the given pointer scope, then waits for the next press.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PttPointerHandler {
    suspend fun handle(scope: PointerInputScope) {
        scope.awaitEachGesture {
            pttGesture()
        }
    }
}
