/*
 * Lets a LiveKit room be passed as a plain function that requests subscriber-side WebRTC stats for
 * the given callback.
 */
package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsCollectorCallback

/** Room.getSubscriberRTCStats 호출을 함수 값으로 감싼 것 */
class SubscriberStatsCall(
    private val room: Room,
) : (RTCStatsCollectorCallback) -> Unit {
    override fun invoke(callback: RTCStatsCollectorCallback) = room.getSubscriberRTCStats(callback)
}
