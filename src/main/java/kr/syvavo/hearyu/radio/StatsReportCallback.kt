/*
 * Resumes a suspended coroutine with the stats report that WebRTC delivers to this callback.
 */
package kr.syvavo.hearyu.radio

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

class StatsReportCallback(
    private val cont: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Skips delivery once the continuation is cancelled or already resumed, so a late or
        // repeated report cannot resume it twice.
        if (cont.isActive) cont.resume(report)
    }
}
