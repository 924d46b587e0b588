// Stand-in for the LiveKit Android SDK's WebRTC (no real media): stats reports.
package livekit.org.webrtc

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)
