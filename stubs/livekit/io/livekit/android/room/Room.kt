// Stand-in for the LiveKit Android SDK (no real media): a room joined over the media room WebSocket.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventStream
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private val http = OkHttpClient()

/** One connect per room; events are emitted from the socket's thread. */
class Room {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events = EventStream(flow)
    val localParticipant = LocalParticipant(this)
    val audioSwitchHandler = AudioSwitchHandler()

    @Volatile
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set

    private val up = AtomicBoolean(false)
    private val joined = CompletableDeferred<Unit>()
    @Volatile
    private var socket: WebSocket? = null

    internal val connected: Boolean get() = up.get()

    /** Returns once the server's "joined" arrived; a refused or unreachable room throws. */
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        // The options' ICE servers and RTC configuration are ignored here, while the LiveKit SDK
        // passes them to its WebRTC peer connections.
        val ws = http.newWebSocket(Request.Builder().url("$url?access_token=$token").build(), Listener())
        socket = ws
        try {
            joined.await()
        } catch (e: Throwable) {
            ws.cancel()
            throw e
        }
    }

    fun disconnect() {
        socket?.close(1000, null)
        ended(IOException("disconnected"))
    }

    fun release() = disconnect()

    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) =
        callback.onStatsDelivered(report(true))

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) =
        callback.onStatsDelivered(report(false))

    internal fun send(message: JSONObject) {
        if (up.get()) socket?.send(message.toString())
    }

    /** A host UDP path once connected; the publisher also counts the packets sent. */
    private fun report(publisher: Boolean): RTCStatsReport {
        // These stats are made up: a fixed nominated host UDP pair, plus a packet count derived
        // from microphone-on time for the publisher. The LiveKit SDK reports its peer connections'
        // real WebRTC statistics instead.
        val stats = if (!up.get()) emptyList() else listOfNotNull(
            RTCStats(
                "CP", "candidate-pair",
                mapOf("nominated" to true, "state" to "succeeded", "localCandidateId" to "LC"),
            ),
            RTCStats("LC", "local-candidate", mapOf("candidateType" to "host", "protocol" to "udp")),
            if (!publisher) null
            else RTCStats(
                "OT", "outbound-rtp",
                mapOf("kind" to "audio", "packetsSent" to localParticipant.packetsSent()),
            ),
        )
        return RTCStatsReport(stats.associateBy { it.id })
    }

    private fun add(identity: String) {
        val id = Participant.Identity(identity)
        remoteParticipants = remoteParticipants + (id to RemoteParticipant(id))
        flow.tryEmit(RoomEvent.TrackSubscribed)
    }

    /** Before "joined" this fails connect; after it, the room ends once with Disconnected. */
    private fun ended(error: Exception) {
        joined.completeExceptionally(error)
        if (!up.compareAndSet(true, false)) return
        localParticipant.mic(false)
        remoteParticipants = emptyMap()
        flow.tryEmit(RoomEvent.Disconnected)
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "joined" -> {
                    up.set(true)
                    val others = message.getJSONArray("participants")
                    for (i in 0 until others.length()) add(others.getJSONObject(i).getString("identity"))
                    joined.complete(Unit)
                }
                "participant_joined" -> add(message.getString("identity"))
                "participant_left" -> remoteParticipants -= Participant.Identity(message.getString("identity"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            ended(IOException("media room closed: $code $reason"))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            ended(IOException("media room closed: $code"))

        /**
         * Any socket failure ends the room at once with Disconnected, while the LiveKit SDK first
         * tries to reconnect and emits Reconnecting.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            ended(IOException("media room failed: ${response?.code}", t))
    }
}
