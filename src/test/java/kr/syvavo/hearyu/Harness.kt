/*
 * Provides the base class for Robolectric UI tests that run the real MainActivity against a
 * StubServer on a free port. startServer saves the server's address in SessionStore before any
 * launch, so the app talks to it. stopAll tears down the radio service, the process-wide radio and
 * invite state, the activity and the server, in that order. Tests drive the screen through launch,
 * pump, waitFor, click and tap. These step the compose clock and main looper in small slices while
 * OkHttp and IO threads deliver, and they create RadioService whenever the app starts it. Peer is
 * a second phone that registers with its own install id and uses the same server directly over
 * HTTP, a control WebSocket and a LiveKit room.
 */
package kr.syvavo.hearyu

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.room.Room
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore
import kr.syvavo.hearyu.radio.RadioRuntime
import kr.syvavo.hearyu.radio.RadioService
import kr.syvavo.hearyu.ui.PendingInvite
import kr.syvavo.hearyu.ui.registerIo
import livekit.org.webrtc.PeerConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer

/** The app under Robolectric against the server stand-in on a free port, reached through the server-address setting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    // A standard (queueing) test dispatcher: a coroutine of the composition that resumes from Dispatchers.IO
    // then continues on the main thread, not on the IO thread (the default unconfined one runs it there).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Replaced before every test by startServer and stopped by stopAll.
     */
    lateinit var server: StubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each access builds a new SessionStore over the application context, so reads and writes
     * always go through whatever SessionStore persists rather than through a cached object.
     */
    val store get() = SessionStore(app)
    /**
     * Shared by registerHere and every Peer; each call passes the server URL explicitly.
     */
    val api = Api()
    /**
     * Stays null until launch; stopAll closes it only if it was set.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server = StubServer(0).start()
        // This must happen before launch, or the app starts with whatever server address it
        // resolved on its own.
        store.saveServerUrl(server.baseUrl)
    }

    /**
     * The service is stopped and the RadioRuntime and PendingInvite state is reset before the
     * activity closes. That state is held outside any activity, so it would otherwise carry into
     * the next test run in the same process.
     */
    @After fun stopAll() {
        RadioService.stop(app)
        RadioRuntime.consumeEject()
        RadioRuntime.muted.value = emptySet()
        PendingInvite.code.value = null
        scenario?.close()
        server.stop()
    }

    /** Registers this phone through the app's own registration flow, as the nickname screen does. */
    fun registerHere(name: String = "나"): Api.Device =
        registerIo(api, store, name, "").also { store.saveDevice(it); store.agreed = "" }

    /**
     * Launching with an intent lets a test open the app through a link. The scenario is recorded
     * for stopAll, and 300 ms are pumped so the first screens settle.
     */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it; pump(300) }

    /** Runs the main looper for [ms] of its clock, letting network threads deliver meanwhile. */
    fun pump(ms: Long = 100) {
        // The loop runs ceil(ms / 20) steps. For pump(30), left goes 30, then 10, then -10, giving
        // one 20 ms slice and one 10 ms slice.
        var left = ms
        while (left > 0) {
            // A compose frame and looper time in turn: a dialog's window settles only with both.
            rule.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(20, left)))
            // This is real time, not looper time. It gives network threads a chance to post their
            // results before the next slice.
            Thread.sleep(5)
            left -= 20
        }
        // Services started during the slices are created only now, and waitForIdle then lets their
        // effects reach the composition.
        hostServices()
        rule.waitForIdle()
    }

    /**
     * The timeout is wall-clock time, while each retry advances only 40 ms of looper time. On
     * timeout, check fails with every text currently on screen so the failure shows where the app
     * was.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${screenTexts()}" }
            pump(40)
        }
    }

    /**
     * Every root is read, not only the activity's, so text in dialogs and popups is listed too.
     */
    private fun screenTexts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
    /**
     * Walks the unmerged tree depth-first, collecting each node's Text values before those of its
     * children.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor(text) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waiting first makes an absent text fail with the screen dump. onNodeWithText still needs
     * exactly one matching node when it clicks.
     */
    fun click(text: String) {
        waitForText(text)
        tap(rule.onNodeWithText(text))
    }

    /** Off-screen nodes of a scrolling page are swiped into view first (performScrollTo never settles here). */
    fun tap(node: SemanticsNodeInteraction) {
        // This makes at most 10 swipes on the single scrollable node, pumping after each. Once the
        // node is displayed the remaining iterations do nothing, and the click is attempted even
        // if ten swipes did not bring it into view.
        repeat(10) { if (!node.isDisplayed()) rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }.also { pump() } }
        node.performClick()
        pump(100)
    }

    /** The host part: Robolectric does not create started services by itself. */
    fun hostServices() {
        // Drains the queue of started-service intents. Only RadioService intents get a service
        // built (flags 0, start id 1); any other intent is taken off the queue and dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == RadioService::class.java.name) {
                Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** Another phone: registered with its own install id, talking to the server directly. */
    inner class Peer(val name: String) {
        /**
         * Registration runs in the constructor on the test thread. A random install id makes each
         * Peer a separate device on the server.
         */
        val device = api.register(server.baseUrl, UUID.randomUUID().toString(), name)
        val token get() = device.token
        val id get() = device.id
        /**
         * Filled on OkHttp's listener thread and read by expect on the test thread, hence a
         * blocking queue.
         */
        val inbox = LinkedBlockingQueue<JSONObject>()
        /**
         * Written from the listener thread: the server's close reason, or "failed" when the socket
         * fails.
         */
        var closeReason: String? = null
        private var socket: WebSocket? = null
        var room: Room? = null

        /**
         * A fresh UUID is sent with every call, so repeated calls with the same name are distinct
         * requests.
         */
        fun create(channelName: String) = api.createChannel(server.baseUrl, token, channelName, UUID.randomUUID().toString())
        fun invite(channelId: String) = api.invite(server.baseUrl, token, channelId)
        fun join(code: String) = api.join(server.baseUrl, token, code)

        fun openControl(channelId: String) {
            val req = Request.Builder().url(server.baseUrl.replace("http://", "ws://") + "/v1/channels/$channelId/control")
                .header("Authorization", "Bearer $token").build()
            socket = OkHttpClient().newWebSocket(req, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeReason = reason }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closeReason = "failed" }
            })
        }

        /**
         * openControl must be called first; otherwise socket is null and this throws.
         */
        fun send(json: JSONObject) { socket!!.send(json.toString()) }

        /** Waits (pumping the app meanwhile) for a control message of [type]. */
        fun expect(type: String): JSONObject {
            var found: JSONObject? = null
            waitFor("peer message $type") {
                // Drains whatever has arrived, keeping the first message of the wanted type.
                // Messages of other types that arrive before it are discarded, so a later expect
                // cannot see them. Between checks, waitFor pumps the app so it can react.
                while (found == null) { val m = inbox.poll() ?: break; if (m.optString("type") == type) found = m }
                found != null
            }
            return found!!
        }

        /** Takes the floor as the other phone would. */
        fun speak(): String {
            // Each call sends a fresh press id and the generation the server returned at
            // registration.
            send(JSONObject().put("type", "REQUEST_FLOOR").put("press_request_id", UUID.randomUUID().toString())
                .put("session_generation", device.generation))
            // Fails through waitFor's 8 s default if the server never grants the floor.
            return expect("FLOOR_GRANTED").getString("turn_id")
        }

        /**
         * final_sequence is fixed at 10 whatever was actually sent.
         */
        fun endTurn(turnId: String) = send(JSONObject().put("type", "END_TURN").put("turn_id", turnId).put("final_sequence", 10))

        fun joinMedia(channelId: String) {
            val session = api.mediaSession(server.baseUrl, token, channelId)
            // No ICE servers are configured, so the room connects with an empty server list.
            val options = ConnectOptions(emptyList(), PeerConnection.RTCConfiguration(emptyList()))
            // runBlocking holds the test thread until connect returns, so the room is connected
            // when joinMedia returns.
            room = LiveKit.create(app, LiveKitOverrides(AudioOptions(false)))
                .also { runBlocking { it.connect(session.url, session.token, options) } }
        }
    }
}
