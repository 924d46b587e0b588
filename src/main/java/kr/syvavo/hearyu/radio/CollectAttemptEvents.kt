package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room

/**
 * Suspends until the room's event flow ends; stale events are filtered by ep.
 */
private suspend fun collectAttemptEvents(room: Room, ep: Int, engine: RadioEngine) =
    room.events.events.collect(EventCollector(ep, engine))
