package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsCollectorCallback

/** 보낸 패킷 수를 구하기 위해 이 Room의 송신측 통계를 읽는다. */
private fun sentPacketsStatsCallback(room: Room): (RTCStatsCollectorCallback) -> Unit = room::getPublisherRTCStats
