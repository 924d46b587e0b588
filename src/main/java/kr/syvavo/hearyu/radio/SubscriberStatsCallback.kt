package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsCollectorCallback

/** 이 Room의 수신측 통계를 읽는다. */
private fun subscriberStatsCallback(room: Room): (RTCStatsCollectorCallback) -> Unit =
    room::getSubscriberRTCStats
