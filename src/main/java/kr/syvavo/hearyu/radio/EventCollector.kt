package kr.syvavo.hearyu.radio

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

/** 이 접속 시도의 LiveKit 이벤트 수집기. ep가 stale면 무시한다. */
internal class EventCollector(
    private val ep: Int,
    private val engine: RadioEngine,
) : FlowCollector<RoomEvent> {

    override suspend fun emit(value: RoomEvent) {
        // Events from an earlier attempt are dropped once the epoch has moved on, so they cannot
        // change the current link state.
        if (ep != engine.epoch) return
        when (value) {
            is RoomEvent.Disconnected -> engine.wake.trySend("room")
            is RoomEvent.Reconnecting -> {
                // The room is marked down before the machine and publish run, so the published
                // state shows the lost link.
                engine.roomUp = false
                engine.machine.onLinkLost()
                engine.publish()
            }
            is RoomEvent.Reconnected -> { engine.roomUp = true; engine.maybeReady() }
            is RoomEvent.TrackSubscribed -> engine.applyReceiveGate()
            else -> Unit
        }
    }
}
