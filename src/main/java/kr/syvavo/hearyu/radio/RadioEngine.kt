package kr.syvavo.hearyu.radio

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.IcePath
import kr.syvavo.hearyu.ptt.Effect
import kr.syvavo.hearyu.ptt.Grant
import kr.syvavo.hearyu.ptt.MicGate
import kr.syvavo.hearyu.ptt.Phase
import kr.syvavo.hearyu.ptt.PttMachine
import kr.syvavo.hearyu.ui.decorate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Glue between the push-to-talk machine ([PttMachine]), the media room and
 * the control socket: lifecycle, connection and effects.
 */
class RadioEngine(
    context: Context,
    private val api: Api,
    private val baseUrl: String,
    private val deviceToken: String,
    private val sessionGeneration: Long,
    private val deviceId: String,
    channelId: String,
    private val channelName: String,
    cues: Boolean,
    /** Called after the engine has been shut down by an ejection. */
    private val onEject: () -> Unit = {}
) {
    private val appContext = context.applicationContext
    private val channel = channelId
    // Main.immediate keeps all engine state on the main thread. SupervisorJob keeps one failed
    // loop from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // OkHttp pings every 15 s. A missing pong fails the socket and reaches onFailure.
    private val http = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    // OkHttp calls the socket listener on its own thread; every callback is
    // handed to this scope so transitions run on one thread.

    private val audio = appContext.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    // Every dial-in and the shutdown bump this. Socket and room callbacks capture the value they
    // started under and drop their work once it no longer matches, so events from a replaced
    // connection never touch current state.
    private var epoch = 0

    /** Asks the supervisor to dial again now rather than sleep out its backoff. */
    private val wake = Channel<String>(Channel.CONFLATED)
    /** One value per usable network coming back. */
    private val networkBack = Channel<Unit>(Channel.CONFLATED)

    /**
     * Mic work runs in its own worker, so the machine's effect callback
     * never has to suspend.
     */
    private sealed class MicOp {
        data class Open(val token: Long, val turnId: String) : MicOp()
        data class Close(val token: Long) : MicOp()
    }
    private val micOps = Channel<MicOp>(Channel.UNLIMITED)

    private val micGate = MicGate()

    val machine = PttMachine(
        clock = { SystemClock.elapsedRealtime() },
        cuesEnabled = cues,
    ) { onEffect(it) }

    private var room: Room? = null
    private var socket: WebSocket? = null

    /** Who the floor map says is speaking; null when the channel is silent. */
    private var speakerId: String? = null

    /** True while the phone is in a call or ringing. */
    private var callSeen = false
    /** True while the control socket is up. */
    private var wsUp = false
    private var roomUp = false
    /** True when the stats showed no selected path for the media. */
    private var mediaStalled = false
    /** Consecutive checks without a path; one slow sample must not lose ready. */
    private var noPathChecks = 0
    /** elapsedRealtime since which no path has been seen; 0 when one exists. */
    private var noPathSince = 0L
    /** True once media has been without a path long enough to say so. */
    private var pathBlocked = false
    /** True while the user has listening stopped on this phone. */
    private var receivePaused = false
    private var stopped = false
    private var lastPointer: Int? = null

    private val connectivity =
        appContext.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkBack.trySend(Unit)
        }
    }

    /**
     * Output devices that keep the channel private; removing one pauses
     * listening so the audio does not go out loud.
     */
    private val personalTypes: Set<Int> =
        buildSet {
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            // TYPE_BLE_HEADSET exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (stopped) return
            // Only a personal output going away pauses listening. Removing a speaker or another
            // device does nothing here.
            val personal = removedDevices.any { it.type in personalTypes }
            // Unplugging interrupts the turn and pauses listening.
            if (personal) {
                machine.onInterrupt("route")
                if (!receivePaused) {
                    receivePaused = true
                    applyReceiveGate()
                    // The route-paused note replaces no banner except an existing route one.
                    if (machine.bannerCode == null || machine.bannerCode == "route") {
                        machine.note("route_paused")
                    }
                }
                publish()
            }
        }
    }

    private val recordingCallback: AudioManager.AudioRecordingCallback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                    if (stopped) return
                    // Android may silence a client capturing the mic while
                    // another app records.
                    if (configs.any { it.isClientSilenced }) {
                        machine.onInterrupt("silenced")
                        publish()
                    }
                }
            }
        } else null

    private var loggedState = ""

    fun start() {
        machine.setSelf(deviceId, sessionGeneration)
        machine.powerOn()
        publish()

        scope.launch { supervise() }
        scope.launch { micWorker() }

        // Level, call and offline watch every 100 ms.
        scope.launch {
            // The call guard runs before tick so an interrupt is applied in the same 100 ms pass.
            while (isActive) {
                guardCall()
                guardOffline()
                machine.tick()
                publish(currentLevel())
                delay(100)
            }
        }
        // Slow housekeeping: receive gate, media path and blocked-path checks.
        scope.launch {
            while (isActive) {
                applyReceiveGate()
                checkMediaPath()
                checkBlocked()
                delay(2000)
            }
        }

        // The callbacks are delivered on the main looper, the same thread the scope uses.
        audio.registerAudioDeviceCallback(deviceCallback, main)
        // Registration can throw, and a failure only loses the early wake on a returning network.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordingCallback?.let { audio.registerAudioRecordingCallback(it, main) }
        }
    }

    fun stop() = shutdown(null)

    /** Ejection closes everything and tells the user why. */
    internal fun eject(message: String) = shutdown(message)

    private fun shutdown(eject: String?) {
        // Shutdown runs once. Bumping the epoch makes every pending socket and room callback drop
        // its work.
        if (stopped) return
        stopped = true
        epoch++
        machine.powerOff()

        runCatching { audio.unregisterAudioDeviceCallback(deviceCallback) }
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordingCallback?.let { runCatching { audio.unregisterAudioRecordingCallback(it) } }
        }

        val r = room
        val ws = socket
        // The fields are cleared before closing starts, so nothing reads a half-closed room or
        // socket.
        room = null; socket = null
        RadioRuntime.voicePath.value = ""
        if (eject != null) {
            RadioRuntime.eject.value = eject
        }
        publish()

        if (eject != null) onEject()
        // A separate scope is used because this engine's scope is cancelled below. Closing the
        // socket and room still has to run after that.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            ws?.close(1000, null)
            releaseRoom(r)
        }
        // Closing the queue ends the mic worker's loop. Later mic effects fail to enqueue and are
        // dropped.
        micOps.close()
        scope.cancel()
    }

    // ---- user input ----

    fun down(pointerId: Int) {
        if (stopped) return
        // Refusals are checked in this order: listen-only, then mic permission, then a call.
        if (listenOnly) { machine.refuse("listen_only"); publish(); return }
        if (!micGranted()) { machine.refuse("mic_denied"); publish(); return }
        if (inCall()) { machine.refuse("call"); publish(); return }
        // Only the last pointer is kept, and cancelAll cancels just that one.
        lastPointer = pointerId
        machine.onDown(pointerId, UUID.randomUUID().toString())
        publish()
    }

    fun up(pointerId: Int) {
        machine.onUp(pointerId)
        publish()
    }

    /** The press for this pointer is cancelled rather than ended. */
    fun cancel(pointerId: Int) {
        machine.onCancelInput(pointerId)
        publish()
    }

    fun cancelAll() {
        lastPointer?.let { machine.onCancelInput(it) }
        publish()
    }

    /** Re-applies the receive gate, e.g. after the muted set changed. */
    fun refreshReceiveGate() {
        applyReceiveGate()
        publish()
    }

    /** Pauses or resumes listening on this phone. */
    fun setReceivePaused(paused: Boolean) {
        receivePaused = paused
        // Resuming clears only the route-paused banner, never another one.
        if (!paused && machine.bannerCode == "route_paused") machine.note(null)
        applyReceiveGate()
        publish()
    }

    /** Cycles to the next available audio output device. */
    fun nextOutput() {
        val handler = room?.audioSwitchHandler ?: return
        val devices = handler.availableAudioDevices
        if (devices.isEmpty()) return
        // If the selected device is not in the list, indexOf gives -1 and the first device is
        // chosen. With 3 devices and the last one selected, index 3 wraps to 0.
        val index = devices.indexOf(handler.selectedAudioDevice) + 1
        handler.selectDevice(devices[index.mod(devices.size)])
        publish()
    }

    // ---- connection ----

    /**
     * Connects, and connects again until stopped. The backoff restarts from
     * 1 s after every connection that lived, and a returning network ends
     * the wait early.
     */
    private suspend fun supervise() {
        var backoff = 1000L
        while (!stopped) {
            // Bumping before the attempt makes callbacks still queued from the previous room or
            // socket stale before the new one exists.
            epoch++
            val outcome = attempt(epoch)

            val r = room
            val ws = socket
            room = null; socket = null
            // Flags are reset so the next attempt starts from not ready.
            wsUp = false; roomUp = false
            mediaStalled = false
            noPathChecks = 0

            // Closing must finish even if the scope is being cancelled.
            withContext(NonCancellable) {
                ws?.close(1000, null)
                releaseRoom(r)
            }

            if (stopped) return
            // A connection that lived or a rotation resets the backoff to 1 s.
            if (outcome == "connected" || outcome == "rotate") backoff = 1000L
            if (machine.phase != Phase.ERROR) machine.onLinkLost()
            publish()

            // The server said media moved: dial again now.
            if (outcome == "rotate") {
                // A rotation skips the backoff and redials after 150 ms.
                delay(150)
                continue
            }

            // Sleep out the backoff, but end it early when the network comes back.
            while (networkBack.tryReceive().isSuccess) { /* drain */ }
            // Up to 300 ms of random jitter is added. Without a returning network the wait doubles
            // and is capped at 15 s: 1000, 2000, 4000, 8000, then 15000 rather than 16000 ms.
            val wakened = withTimeoutOrNull(backoff + (0..300).random()) {
                networkBack.receive()
            }
            // A returning network resets the backoff to 1 s, after a short 300 ms settle before
            // dialing.
            backoff = if (wakened != null) { delay(300); 1000L }
            else minOf(backoff * 2, 15_000L)
        }
    }

    /**
     * One dial-in. Returns "connected" once it lived, "rotate" when the
     * server moved the media, "failed" when the dial failed, "stale" when a
     * newer attempt took over, or the wake reason otherwise.
     */
    private suspend fun attempt(ep: Int): String {
        // Clears any wake reason left from the previous connection. Otherwise the wait below could
        // end at once on an old value.
        while (wake.tryReceive().isSuccess) { /* drain */ }

        val session = try {
            withContext(ioDispatcher) { api.mediaSession(baseUrl, deviceToken, channel) }
        } catch (e: ApiException) {
            when (e.code) {
                "NO_PERMISSION" -> eject("이 채널에서 나가게 됐어요")
                "AUTH_REQUIRED" -> eject("이 기기 등록이 바뀌어 연결을 끊었어요")
                else -> { serverTrouble(); mediaFailed() }
            }
            publish()
            return "failed"
        } catch (e: Exception) {
            serverTrouble(); mediaFailed()
            publish(); return "failed"
        }
        // The session fetch suspended, so a stop or a newer attempt may have happened meanwhile.
        if (ep != epoch || stopped) return "stale"

        // The session is usable only with an "ok" gate, a URL and a token.
        if (session.gate != "ok" || session.url.isBlank() || session.token.isBlank()) {
            serverTrouble(); mediaFailed()
            publish(); return "failed"
        }

        // No usable ICE server, no connection.
        val connect = connectOptions(session) ?: run {
            Log.w(TAG, "media connect skipped: the server sent no usable ICE server")
            serverTrouble(); mediaFailed()
            // The missing-ICE note is only shown when online, so the offline state is not hidden
            // by it.
            if (online()) {
                machine.note("ice_missing")
            }
            publish(); return "failed"
        }

        // The blocked-path clock starts at the first dial and is not reset by later dials. It
        // keeps running across failed attempts until a path is seen or a server-side failure
        // clears it.
        if (noPathSince == 0L) noPathSince = SystemClock.elapsedRealtime()
        val newRoom = LiveKit.create(
            appContext,
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(
                    useLowLatency = true,
                ),
            ),
        )
        room = newRoom

        // Subscribe before connecting so no room event is missed.
        val roomEvents = scope.launch { collectAttemptEvents(newRoom, ep, this@RadioEngine) }

        try {
            newRoom.connect(session.url, session.token, connect)
        } catch (e: Exception) {
            roomEvents.cancel()
            Log.w(TAG, "media connect failed: ${e.javaClass.simpleName}")
            // A failure from a superseded attempt must not mark the current media as failed.
            if (ep == epoch) mediaFailed()
            publish(); return "failed"
        }
        // Connecting suspended too. If the attempt went stale, the room is left for the supervisor
        // to release rather than marked up.
        if (ep != epoch || stopped) {
            roomEvents.cancel()
            return "stale"
        }
        roomUp = true

        applyReceiveGate()
        // The socket opens only after the room connected, and ready needs both.
        openSocket(ep)

        // Sleeps until the socket or the room reports a change.
        val outcome = wake.receive()
        roomEvents.cancel()

        // If either link was still up when the wake came, the attempt counts as having lived and
        // the supervisor restarts its backoff. Only when both are down does the raw reason go
        // back, and the backoff keeps growing.
        if (outcome == "rotate") return "rotate"
        if (!wsUp && !roomUp) return outcome
        return "connected"
    }

    private suspend fun releaseRoom(r: Room?) {
        r ?: return
        // Each step is wrapped on its own, so one failure does not skip the rest.
        runCatching { r.localParticipant.setMicrophoneEnabled(false) }
        runCatching { r.disconnect() }
        runCatching { r.release() }
    }

    private fun maybeReady() {
        if (stopped) return
        // Ready needs all four at once: socket up, room up, media not stalled and path not
        // blocked.
        if (wsUp && roomUp && !mediaStalled && !pathBlocked) machine.onLinkReady()
        publish()
    }

    /** A server-side failure: the path is not to blame, so the blocked state ends. */
    private fun serverTrouble() {
        noPathSince = 0L
        if (pathBlocked) { pathBlocked = false; machine.note(null) }
    }

    private fun mediaFailed() {
        machine.onMediaFailed()
        if (!online()) machine.onOffline()
    }

    private fun checkBlocked() {
        // A zero clock means a path exists or a server-side failure cleared it. Once blocked, this
        // does not fire again until a path clears it.
        if (stopped || pathBlocked || noPathSince == 0L) return
        // Blocked is reported only once no path has been seen for 20 s, counted from the first
        // dial.
        if (SystemClock.elapsedRealtime() - noPathSince < BLOCKED_AFTER_MS) return
        pathBlocked = true
        machine.onPathBlocked(onWifi())
        publish()
    }

    /** Whether the active network has internet capability; true when unknown. */
    private fun online(): Boolean = runCatching {
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)

    /** While connecting or in error, shows the offline state when there is no network. */
    private fun guardOffline() {
        val p = machine.phase
        // The offline state is only shown while connecting or in error. A live link is left alone.
        if (p != Phase.CONNECTING && p != Phase.RECONNECTING && p != Phase.ERROR) return
        if (!online()) { machine.onOffline(); return }
        // When the network is back, the offline banner is replaced through onLinkLost.
        if (machine.bannerCode == "offline") machine.onLinkLost()
    }

    private fun onWifi(): Boolean = runCatching {
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }.getOrDefault(false)

    /** The ICE server list as connect options, or null when none is usable. */
    private fun connectOptions(session: Api.MediaSession): ConnectOptions? {
        // Validation is shared with IcePath's connectability check.
        val plan = IcePath.plan(
            session.iceServers.map {
                IcePath.Server(it.urls, it.username, it.credential, it.tlsInsecureDev)
            },
            false,
        )
        if (!IcePath.connectable(plan)) return null
        val servers = plan.servers.map { server ->
            val builder = PeerConnection.IceServer.builder(server.urls)
            // Credentials are set only when a username is given.
            if (server.username.isNotBlank()) {
                builder.setUsername(server.username).setPassword(server.credential)
            }
            // The insecure TLS policy applies to every server in the plan.
            if (plan.insecure) {
                builder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK)
            }
            builder.createIceServer()
        }
        return ConnectOptions(
            iceServers = servers,
            rtcConfig = PeerConnection.RTCConfiguration(emptyList()),
        )
    }

    // ---- control socket ----

    private fun openSocket(ep: Int) {
        val url = baseUrl.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/v1/channels/$channel/control"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $deviceToken")
            .build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                scope.launch { openSocketOnOpen(ep, this@RadioEngine) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                scope.launch { openSocketOnMessage(ep, this@RadioEngine, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch { openSocketOnClosing(ep, this@RadioEngine, reason) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scope.launch { openSocketOnFailure(ep, this@RadioEngine, response) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch { openSocketOnClosed(ep, this@RadioEngine) }
            }
        })
    }

    private fun handle(text: String) {
        val e = JSONObject(text)
        when (e.optString("type")) {
            "FLOOR" -> {
                // The speaker id is null when the floor is inactive or the id is blank, which
                // mutes every remote track.
                speakerId = if (e.optBoolean("active")) e.optString("speaker_device_id").ifBlank { null } else null
                applyReceiveGate()
                if (!e.optBoolean("active")) machine.onPeer(null, null)
                else machine.onPeer(e.optString("speaker_name"), e.optString("speaker_device_id"))
            }
            "FLOOR_GRANTED" -> {
                val reported = e.optString("media_gate")
                // A grant counts only if the server says ok and reports the media gate as "ok".
                // Anything else is handled as a NOT_READY denial for that press.
                if (e.optBoolean("ok") && reported == "ok") {
                    machine.onGrant(
                        Grant(
                            pressRequestId = e.optString("press_request_id"),
                            turnId = e.optString("turn_id"),
                            floorTerm = e.optLong("floor_term"),
                            gateRevision = e.optLong("gate_revision"),
                            sessionGeneration = e.optLong("session_generation"),
                            leaseMs = e.optLong("lease_ms"),
                        ),
                    )
                } else {
                    machine.onDeny(e.optString("press_request_id"), "NOT_READY")
                }
            }
            "FLOOR_DENIED" -> machine.onDeny(
                e.optString("press_request_id"), e.optString("reason"),
            )
            "RENEWED" -> machine.onRenewed(
                e.optString("turn_id"), e.optBoolean("ok"), e.optLong("lease_ms"),
            )
            "TURN_CLOSED" -> {
                val turnId = e.optString("turn_id")
                // A close without a turn id is ignored.
                if (turnId.isNotBlank()) machine.onClosed(turnId, e.optString("reason"))
            }
            "MEDIA_ROTATE" -> {
                // Media has moved: reconnect now instead of sleeping out a backoff.
                wake.trySend("rotate")
            }
            "ROLE" -> {
                // Turning listen-only on interrupts any turn in progress.
                listenOnly = e.optBoolean("listen_only")
                if (listenOnly) machine.onInterrupt("listen_only")
                RadioRuntime.bumpMembers()
            }
            "MEMBERS" -> RadioRuntime.bumpMembers()
            "KICKED" -> eject("방장이 채널에서 내보냈어요")
            "CHANNEL_DELETED" -> eject("채널이 삭제됐어요")
        }
    }

    private var listenOnly = false

    // ---- microphone ----

    /**
     * Serves mic open and close requests in order. An open is reported ready
     * once packets are being sent, or when the wait for them runs out.
     */
    private suspend fun micWorker() {
        for (op in micOps) when (op) {
            is MicOp.Open -> {
                // If the open is no longer wanted, it is skipped silently. If it is still wanted
                // but the mic permission is gone, it is reported as failed.
                if (!machine.mayOpen(op.token) || !micGranted()) {
                    if (machine.mayOpen(op.token)) machine.onMicFailed(op.token)
                    publish(); continue
                }
                val live = room
                // The counter must move relative to this moment, not from zero.
                val before = if (live != null) sentPackets(live) else 0L
                val opened = live != null && openMic(live, op.token)
                if (opened && live != null) {
                    micGate.opened(op.token)
                    // The wait returns either when packets flow or after FIRST_PACKET_WAIT_MS, and
                    // audio is reported ready in both cases.
                    awaitFirstPacket(live, op.token, before)
                    machine.onAudioReady(op.token)
                } else {
                    machine.onMicFailed(op.token)
                }
                publish()
            }
            is MicOp.Close -> if (micGate.shouldClose(op.token)) {
                // Only the open the gate says is last gets released.
                runCatching { room?.localParticipant?.setMicrophoneEnabled(false) }
                Unit
            }
        }
    }

    /** Tries to enable the mic, retrying every 50 ms for up to [MIC_RETRY_MS]. */
    private suspend fun openMic(live: Room, token: Long): Boolean {
        val started = SystemClock.elapsedRealtime()
        var tries = 0
        while (true) {
            tries++
            val result = runCatching { live.localParticipant.setMicrophoneEnabled(true) }
            // A false result and a thrown exception are both treated as a refusal and retried.
            if (result.getOrDefault(false)) return true
            // Only the first refusal is logged, so a 500 ms retry run writes one line.
            if (tries == 1) {
                Log.w(TAG, "mic open refused: ${result.exceptionOrNull()?.javaClass?.simpleName ?: "false"}")
            }
            if (!machine.mayOpen(token) || SystemClock.elapsedRealtime() - started >= MIC_RETRY_MS) return false
            delay(50)
            // The turn may have ended during the 50 ms sleep, so the open is checked again before
            // retrying.
            if (!machine.mayOpen(token)) return false
        }
    }

    private fun micGranted(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext, android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    // ---- effects out ----

    private fun onEffect(effect: Effect) {
        when (effect) {
            is Effect.RequestFloor -> send(
                JSONObject().put("type", "REQUEST_FLOOR")
                    .put("press_request_id", effect.pressId)
                    .put("session_generation", sessionGeneration),
            )
            is Effect.CancelRequest -> send(
                JSONObject().put("type", "CANCEL_REQUEST").put("press_request_id", effect.pressId),
            )
            is Effect.Renew -> send(
                JSONObject().put("type", "RENEW_FLOOR")
                    .put("turn_id", effect.turnId)
                    .put("renew_sequence", effect.sequence),
            )
            is Effect.EndTurn -> send(
                JSONObject().put("type", "END_TURN")
                    .put("turn_id", effect.turnId)
                    .put("final_sequence", effect.finalSequence),
            )
            is Effect.AbortTurn -> send(
                JSONObject().put("type", "ABORT_TURN").put("turn_id", effect.turnId),
            )
            is Effect.OpenMic -> micOps.trySend(MicOp.Open(effect.token, effect.turnId))
            is Effect.CloseMic -> micOps.trySend(MicOp.Close(effect.token))
            is Effect.Cue -> playCue(effect.kind)
        }
    }

    // With no socket open, the message is dropped.
    private fun send(json: JSONObject) { socket?.send(json.toString()) }

    // ---- receive gate & level ----

    /**
     * Only the current speaker is heard, and only while listening is on,
     * no call is active and the speaker is not muted locally.
     */
    internal fun applyReceiveGate() {
        val live = room ?: return
        for (p in live.remoteParticipants.values) {
            val identity = p.identity?.value
            // Muting sets the volume to 0 and keeps the subscription, so unmuting is immediate.
            val audible = !receivePaused && !callSeen && identity == speakerId &&
                identity !in RadioRuntime.muted.value
            for (pub in p.trackPublications.values) {
                if (pub.kind != Track.Kind.AUDIO) continue
                val track = pub.track as? RemoteAudioTrack ?: continue
                runCatching { track.setVolume(if (audible) 1.0 else 0.0) }
            }
        }
    }

    /** True while the phone rings or is in a call. */
    private fun inCall(): Boolean {
        val mode = audio.mode
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mode == AudioManager.MODE_CALL_SCREENING)
    }

    /**
     * A phone call interrupts the turn and silences the channel until it ends.
     */
    private fun guardCall() {
        if (inCall()) {
            // The gate is reapplied only when a call starts, but the turn is interrupted on every
            // 100 ms pass while it lasts.
            if (!callSeen) { callSeen = true; applyReceiveGate() }
            machine.onInterrupt("call")
        } else if (callSeen) {
            callSeen = false
            // Ending the call clears only the call banner.
            if (machine.bannerCode == "call") machine.note(null)
            applyReceiveGate()
        }
    }

    private fun currentLevel(): Float {
        val live = room ?: return 0f
        // A paused or muted speaker shows no level either.
        return when (machine.phase) {
            Phase.RECEIVING ->
                if (receivePaused || speakerMuted()) 0f
                else live.remoteParticipants.values.maxOfOrNull { it.audioLevel } ?: 0f
            Phase.TRANSMITTING -> live.localParticipant.audioLevel
            else -> 0f
        }
    }

    private fun speakerMuted(): Boolean =
        speakerId?.let { it in RadioRuntime.muted.value } ?: false

    private fun publish(level: Float = currentLevel()) {
        val copy = decorate(machine.phase, machine.speakerName, machine.bannerCode)
        val output = room?.audioSwitchHandler?.selectedAudioDevice?.name.orEmpty().outputLabel()
        RadioRuntime.ui.value = RadioUi(
            phase = machine.phase,
            copy = copy,
            level = level.coerceIn(0f, 1f),
            channelName = channelName,
            connected = !stopped && machine.phase != Phase.OFF,
            listenOnly = listenOnly,
            receivePaused = receivePaused,
            output = output,
            micGranted = micGranted(),
            speakerMuted = speakerMuted(),
        )
    }

    private fun String.outputLabel(): String = when (this) {
        "Bluetooth" -> "블루투스"
        "Wired Headset" -> "유선 이어폰"
        "Speakerphone" -> "스피커"
        "Earpiece" -> "수화기"
        else -> this
    }

    private fun playCue(kind: String) {
        val tone = when (kind) {
            "start" -> ToneGenerator.TONE_PROP_BEEP
            "end" -> ToneGenerator.TONE_PROP_ACK
            else -> ToneGenerator.TONE_PROP_NACK
        }
        scope.launch(ioDispatcher) { playCueTone(tone) }
    }

    /**
     * Reads the selected candidate types of both peer connections. Two checks
     * in a row without a path mark the media stalled; a path found again
     * clears the stalled and blocked states.
     */
    private suspend fun checkMediaPath() {
        val live = room ?: return
        if (!roomUp) return
        // A failed stats read yields an empty list, which counts as no path.
        val pub = runCatching { statsOf { live.getPublisherRTCStats(it) } }.getOrNull() ?: emptyList()
        val sub = runCatching { statsOf { live.getSubscriberRTCStats(it) } }.getOrNull() ?: emptyList()
        val type = IcePath.prefer(
            listOf(IcePath.selectedCandidateType(pub), IcePath.selectedCandidateType(sub)),
        )
        if (type == null) {
            noPathChecks++
            if (noPathChecks >= 2 && !mediaStalled) {
                mediaStalled = true
                machine.onLinkLost()
                publish()
            }
        } else {
            // A found path resets both the consecutive count and the blocked-path clock.
            noPathChecks = 0
            noPathSince = 0L
            if (mediaStalled || pathBlocked) {
                mediaStalled = false
                pathBlocked = false
                maybeReady()
            }
        }
        val label = IcePath.label(type)
        // A blank label leaves the last shown path in place.
        if (label.isNotBlank()) RadioRuntime.voicePath.value = label
    }

    private companion object {
        /** How long media may be without a path before it is reported blocked. */
        const val BLOCKED_AFTER_MS = 20_000L

        /** How long to wait for the first sent packet after the mic opened. */
        const val FIRST_PACKET_WAIT_MS = 700L

        /** How long openMic keeps retrying a refused mic. */
        const val MIC_RETRY_MS = 500L

        const val TAG = "HearYuRadio"
    }

    /** Waits until the sent packet count passes [baseline], or the wait ends. */
    private suspend fun awaitFirstPacket(live: Room, token: Long, baseline: Long) {
        val started = SystemClock.elapsedRealtime()
        var flowing = false
        while (!flowing && machine.mayOpen(token) &&
            SystemClock.elapsedRealtime() - started < FIRST_PACKET_WAIT_MS
        ) {
            delay(20)
            // The sent count must move past the baseline taken before the open. Packets from an
            // earlier turn do not count.
            flowing = sentPackets(live) > baseline
        }
    }

    /** Packets sent, summed over every outbound RTP stream. */
    private suspend fun sentPackets(live: Room): Long {
        val stats = runCatching { statsOf { live.getPublisherRTCStats(it) } }.getOrNull() ?: emptyList()
        var total = 0L
        for (s in stats) {
            if (s.type != "outbound-rtp") continue
            // Numbers are read directly; anything else is parsed from its text.
            val value = s.members["packetsSent"]
            // A missing or unparseable count adds 0.
            total += (value as? Number)?.toLong() ?: value?.toString()?.toLongOrNull() ?: 0L
        }
        return total
    }

    /** Logs the selected subscriber path once it appears, with join and path times. */
    private suspend fun timePath(ep: Int, live: Room, from: Long) {
        val joinMs = SystemClock.elapsedRealtime() - from
        // Polls every 100 ms until a path shows up or this epoch ends.
        while (true) {
            if (ep != epoch || stopped) return
            val stats = runCatching { statsOf { live.getSubscriberRTCStats(it) } }.getOrNull() ?: emptyList()
            val local = IcePath.selectedLocal(stats)
            if (local != null) {
                val pathMs = SystemClock.elapsedRealtime() - from
                Log.i(
                    "HearYuDiag",
                    "path ${local["candidateType"]}/${local["protocol"]}/${local["relayProtocol"]} " +
                        "join_ms=$joinMs path_ms=$pathMs",
                )
                return
            }
            delay(100)
        }
    }

    /** Logs a one-line summary of the selected path and the RTP counters. */
    private fun diag(live: Room, pubStats: List<IcePath.Stat>, subStats: List<IcePath.Stat>) {
        val local = (IcePath.selectedLocal(subStats)
            ?: IcePath.selectedLocal(pubStats))
        val trackToParticipant = mutableMapOf<String, String>()
        live.remoteParticipants.values.forEach { p ->
            p.trackPublications.values.forEach { pub ->
                trackToParticipant[pub.sid] = p.identity?.value ?: "?"
            }
        }
        // Only inbound audio streams are listed. Track ids are shown as participant identities
        // where known, cut to 8 characters.
        val inbound = subStats.filter { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
            .joinToString(" ") {
                val from = (trackToParticipant[it.members["trackIdentifier"]?.toString()]
                    ?: it.members["trackIdentifier"])?.toString()?.take(8)
                "from=$from pkts=${it.members["packetsReceived"]} lvl=${it.members["audioLevel"]}"
            }
        val out = pubStats.filter { it.type == "outbound-rtp" }
            .joinToString(" ") { "sent=${it.members["packetsSent"]}" }
        Log.i(
            "HearYuDiag",
            "me=${deviceId.take(8)} phase=${machine.phase} speaker=${speakerId?.take(8)} " +
                "ice=${local?.get("candidateType")}/${local?.get("protocol")}/${local?.get("relayProtocol")} " +
                "$out $inbound",
        )
    }

    /** One stats read; an empty list when the fetch fails or no report arrives. */
    private suspend fun statsOf(fetch: (RTCStatsCollectorCallback) -> Unit): List<IcePath.Stat> {
        val report = suspendCancellableCoroutine<RTCStatsReport?> { cont ->
            runCatching {
                // The callback may arrive after the coroutine was cancelled, or race with the
                // failure path. Resuming only while active avoids a double resume.
                fetch(RTCStatsCollectorCallback { report -> if (cont.isActive) cont.resume(report) })
            }.onFailure {
                if (cont.isActive) cont.resume(null)
            }
        } ?: return emptyList()
        // The members are copied into a LinkedHashMap, which keeps their order.
        return report.statsMap.values.map { IcePath.Stat(it.id, it.type, LinkedHashMap(it.members)) }
    }

    // ---- socket callbacks, room events and the cue tone ----

    private fun openSocketOnOpen(ep: Int, engine: RadioEngine) {
        if (ep != engine.epoch || engine.stopped) return
        // wsUp is set first so maybeReady sees the socket as up.
        engine.wsUp = true; engine.maybeReady()
    }

    private fun openSocketOnMessage(ep: Int, engine: RadioEngine, text: String) {
        // Messages from a stale socket or after stop are neither handled nor published.
        if (ep != engine.epoch || engine.stopped) return
        // 메시지 처리 실패는 무시하고 상태는 늘 발행한다.
        runCatching { engine.handle(text) }
        engine.publish()
    }

    private fun openSocketOnClosing(ep: Int, engine: RadioEngine, reason: String) {
        // Also ignored after stop, so a closing socket cannot eject or wake a stopped engine.
        if (ep != engine.epoch || engine.stopped) return
        // 알려진 닫힘 사유면 안내와 함께 내보내고, 그 밖엔 루프를 깨운다.
        when (reason) {
            "kicked" -> engine.eject("방장이 채널에서 내보냈어요")
            "session_replaced" -> engine.eject("이 기기 등록이 바뀌어 연결을 끊었어요")
            "left" -> engine.eject("채널에서 나갔어요")
            "deleted" -> engine.eject("채널이 삭제됐어요")
            else -> engine.wake.trySend("ws")
        }
    }

    private fun openSocketOnFailure(ep: Int, engine: RadioEngine, response: Response?) {
        if (ep != engine.epoch) return
        engine.wsUp = false
        // A null response (no HTTP reply) falls through to else and wakes the loop.
        when (response?.code) {
            401 -> engine.eject("이 기기 등록이 바뀌어 연결을 끊었어요")
            403 -> engine.eject("이 채널에서 나가게 됐어요")
            else -> engine.wake.trySend("ws")
        }
    }

    private fun openSocketOnClosed(ep: Int, engine: RadioEngine) {
        // A stale socket closing must not mark the current socket down.
        if (ep != engine.epoch) return
        engine.wsUp = false; engine.wake.trySend("ws")
    }

    /**
     * Suspends until the room's event flow ends; stale events are filtered by ep.
     */
    private suspend fun collectAttemptEvents(room: Room, ep: Int, engine: RadioEngine) =
        room.events.events.collect(EventCollector(ep, engine))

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

    /** 짧은 신호음(~120ms)을 STREAM_MUSIC으로 낸다. 실패는 무시한다. */
    private suspend inline fun playCueTone(tone: Int) = runCatching {
        val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
        gen.startTone(tone, 90)
        // Waits past the 90 ms tone so release does not cut it short.
        delay(120)
        gen.release()
    }

    /** 종료 시 정리: 소켓을 닫고 룸을 해제. 스코프가 취소되는 중에도 끝까지 실행되도록 NonCancellable로 감쌈 */
    internal suspend fun RadioEngine.releaseAfterShutdown(socket: WebSocket?, room: Room) {
        // The socket is closed before the room is released, and 1000 is the WebSocket normal-closure
        // code.
        withContext(NonCancellable) {
            socket?.close(1000, "")
            releaseRoom(room)
        }
    }

    /** supervise 중 이전 연결 정리: 소켓을 닫고 룸을 해제 */
    internal suspend fun RadioEngine.releaseAfterSupervise(socket: WebSocket?, room: Room) {
        // Unlike releaseAfterShutdown, this is not wrapped in NonCancellable and runs in the caller's
        // context.
        socket?.close(1000, "")
        releaseRoom(room)
    }
}
