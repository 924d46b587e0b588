// Stand-in for the LiveKit Android SDK (no real media): room events and their stream.
package io.livekit.android.events

import kotlinx.coroutines.flow.Flow

sealed class RoomEvent {
    object Disconnected : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    /** A remote participant's audio track is there to be heard. */
    object TrackSubscribed : RoomEvent()
}

/** A room's events: [events] as a flow, or [collect] them. */
class EventStream<T>(val events: Flow<T>)

suspend fun <T> EventStream<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}
