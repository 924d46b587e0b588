// HearYu server stand-in (not the real server): REST, the control and media-room WebSockets, state in memory.
package stub.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoWSD
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** An answer with an HTTP error status and {"error": code}. */
internal class Fail(val status: Status, val code: String) : Exception(code)

internal class Device(val id: String, var token: String, var installId: String, var nickname: String, var recoveryCode: String) {
    var generation = 1L
}

internal class Member(val deviceId: String, var role: String) {
    var listenOnly = false
}

internal class Chan(val id: String, val name: String) {
    val members = LinkedHashMap<String, Member>()
    /** Device ids waiting for approval, in order of asking. */
    val requests = LinkedHashSet<String>()
    /** Kicked device id → the invite code it may no longer use. */
    val blocked = HashMap<String, String>()
    var code = ""
    var expiresAt = 0L
    var approval = false
    var term = 0L
    var turn: Turn? = null
    val sockets = ArrayList<Sock>()
    /** The media room: device id → its one room socket. */
    val room = LinkedHashMap<String, Sock>()
}

internal class MediaGrant(val deviceId: String, val channelId: String, val generation: Long)

/**
 * The HearYu server stand-in on 127.0.0.1. REST as data/Api.kt calls it, the control socket
 * `/v1/channels/{id}/control` and the media room socket `/media?access_token=…` on one port.
 */
class StubServer(port: Int = 0) {
    internal val lock = Any()
    internal val devices = LinkedHashMap<String, Device>()
    internal val channels = LinkedHashMap<String, Chan>()
    private val mediaTokens = HashMap<String, MediaGrant>()
    private val idempotent = HashMap<String, String>()
    private val reportList = ArrayList<JSONObject>()
    private val random = SecureRandom()
    private var timer: ScheduledExecutorService? = null

    /** Floor lease handed out with each grant and renewal. */
    @Volatile var leaseMs = 3000L

    /** Reports received so far (target_device_id, reason, note, channel_id, reporter_device_id). */
    val reports: List<JSONObject> get() = synchronized(lock) { reportList.toList() }

    private val http = object : NanoWSD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response =
            if (isWebsocketRequested(session)) upgrade(session) else rest(session)

        override fun openWebSocket(handshake: IHTTPSession): WebSocket =
            throw IllegalStateException("upgrades are answered in serve")
    }

    /** The listening port once started. */
    val port: Int get() = http.listeningPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        // Read timeout 0: idle WebSockets (the client pings every 15 s) are not dropped.
        http.start(0, true)
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-floor").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ runCatching { expireLeases() } }, 100, 100, TimeUnit.MILLISECONDS) }
        return this
    }

    fun stop() {
        timer?.shutdownNow()
        http.stop()
    }

    internal fun now() = System.currentTimeMillis()

    // ---- HTTP ----

    private fun rest(s: IHTTPSession): Response = try {
        val body = readBody(s)
        val out = synchronized(lock) { route(s.method, segments(s), body, bearer(s)) }
        answer(Status.OK, out)
    } catch (f: Fail) {
        answer(f.status, JSONObject().put("error", f.code))
    } catch (e: Exception) {
        answer(Status.BAD_REQUEST, JSONObject().put("error", "BAD_REQUEST"))
    }

    private fun upgrade(s: IHTTPSession): Response = try {
        val p = segments(s)
        val ws = synchronized(lock) {
            if (p == listOf("media")) {
                val g = mediaTokens[s.parameters["access_token"]?.firstOrNull()]
                val d = g?.let { devices[it.deviceId] }
                val c = g?.let { channels[it.channelId] }
                if (g == null || d == null || c == null || d.generation != g.generation || d.id !in c.members) {
                    throw Fail(Status.UNAUTHORIZED, "AUTH_REQUIRED")
                }
                Sock(this, s, c, d, media = true)
            } else if (p.size == 4 && p[0] == "v1" && p[1] == "channels" && p[3] == "control") {
                val d = auth(bearer(s))
                val c = channels[p[2]]
                if (c == null || d.id !in c.members) denied()
                Sock(this, s, c, d, media = false)
            } else {
                throw Fail(Status.NOT_FOUND, "NOT_FOUND")
            }
        }
        ws.handshakeResponse.apply {
            addHeader(NanoWSD.HEADER_WEBSOCKET_ACCEPT, NanoWSD.makeAcceptKey(s.headers[NanoWSD.HEADER_WEBSOCKET_KEY]))
        }
    } catch (f: Fail) {
        // A refused upgrade is a plain HTTP answer.
        answer(f.status, JSONObject().put("error", f.code))
    }

    private fun segments(s: IHTTPSession) = s.uri.orEmpty().split('/').filter { it.isNotEmpty() }

    private fun bearer(s: IHTTPSession): String? =
        s.headers["authorization"]?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    private fun readBody(s: IHTTPSession): JSONObject {
        val len = s.headers["content-length"]?.toIntOrNull() ?: 0
        val text = if (len > 0) String(s.inputStream.readNBytes(len), Charsets.UTF_8) else ""
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun answer(status: Status, o: JSONObject): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())

    private fun route(m: Method, p: List<String>, b: JSONObject, token: String?): JSONObject {
        if (m == Method.POST && p == listOf("v1", "devices")) return register(b, token)
        val me = auth(token)
        if (p.size >= 3 && p[0] == "v1" && p[1] == "channels") return channelRoute(m, p.drop(3), me, p[2], b)
        return when ("${m.name} " + p.joinToString("/")) {
            "PATCH " -> rename(me, b)
            "DELETE " -> deleteMe(me)
            "POST v1/me/recovery-code" -> {
                me.recoveryCode = newRecoveryCode()
                JSONObject().put("recovery_code", me.recoveryCode)
            }
            "GET v1/channels" -> JSONObject().put("channels",
                JSONArray().apply { channels.values.filter { me.id in it.members }.forEach { put(channelJson(it, me)) } })
            "POST v1/channels" -> create(me, b)
            "POST v1/invites/preview" -> invited(b.optString("code"), me).let {
                JSONObject().put("channel_name", it.name).put("approval_required", it.approval)
            }
            "POST v1/channel-joins" -> join(me, b.optString("code"))
            "POST v1/media-sessions" -> mediaSession(me, b.optString("channel_id"))
            else -> throw Fail(Status.NOT_FOUND, "NOT_FOUND")
        }
    }

    private fun channelRoute(m: Method, rest: List<String>, me: Device, id: String, b: JSONObject): JSONObject {
        val c = channels[id] ?: denied()
        val mine = c.members[me.id] ?: denied()
        val target = rest.getOrNull(1)
        when ("${m.name} " + rest.getOrNull(0).orEmpty()) {
            "PATCH " -> {
                manager(mine)
                if (b.has("require_approval")) c.approval = b.optBoolean("require_approval")
                return inviteJson(c)
            }
            "DELETE " -> { if (mine.role != "owner") denied(); deleteChannel(c) }
            "GET members" -> return JSONObject().put("members", JSONArray().apply {
                for (x in c.members.values) put(
                    JSONObject().put("device_id", x.deviceId).put("nickname", devices[x.deviceId]?.nickname.orEmpty())
                        .put("role", x.role).put("listen_only", x.listenOnly)
                        .put("online", c.sockets.any { it.device.id == x.deviceId })
                )
            })
            "PATCH members" -> patchMember(c, mine, target ?: notFound(), b)
            "DELETE members" -> removeOrKick(c, mine, target ?: notFound())
            "GET invite" -> { manager(mine); return inviteJson(c) }
            "POST invites" -> { manager(mine); newCode(c); return inviteJson(c) }
            "GET requests" -> {
                manager(mine)
                return JSONObject().put("requests", JSONArray().apply {
                    for (d in c.requests) put(JSONObject().put("device_id", d).put("nickname", devices[d]?.nickname.orEmpty()))
                })
            }
            "POST requests" -> {
                manager(mine)
                val who = target ?: notFound()
                if (!c.requests.remove(who)) notFound()
                when (rest.getOrNull(2)) {
                    "accept" -> if (devices[who] != null && who !in c.members) c.members[who] = Member(who, "member")
                    "reject" -> Unit
                    else -> notFound()
                }
                pushMembers(c)
            }
            "POST reports" -> reportList += JSONObject().put("channel_id", c.id).put("reporter_device_id", me.id)
                .put("target_device_id", b.optString("target_device_id"))
                .put("reason", b.optString("reason")).put("note", b.optString("note"))
            else -> notFound()
        }
        return JSONObject()
    }

    // ---- devices ----

    private fun auth(token: String?): Device =
        token?.let { t -> devices.values.firstOrNull { it.token == t } } ?: throw Fail(Status.UNAUTHORIZED, "AUTH_REQUIRED")

    private fun register(b: JSONObject, token: String?): JSONObject {
        val install = b.optString("install_id")
        val nick = b.optString("nickname").trim()
        if (install.isBlank()) throw Fail(Status.BAD_REQUEST, "BAD_REQUEST")
        val holder = devices.values.firstOrNull { it.installId == install }
        val recovery = plain(b.optString("recovery_code"))
        if (recovery.isNotEmpty()) {
            // The device moves to this install: a new token and generation, the old one's sockets close.
            val d = devices.values.firstOrNull { plain(it.recoveryCode) == recovery }
                ?: throw Fail(Status.NOT_FOUND, "RECOVERY_INVALID")
            if (holder != null && holder !== d) holder.installId = ""
            d.installId = install
            d.token = newSecret()
            d.generation++
            if (nick.isNotEmpty()) d.nickname = nick
            for (c in channels.values) if (d.id in c.members) {
                closeSockets(c, d.id, "session_replaced")
                if (c.turn?.device?.id == d.id) freeFloor(c)
                pushMembers(c)
            }
            return deviceJson(d, false)
        }
        if (holder == null) {
            val d = Device(newId("d"), newSecret(), install, nick, newRecoveryCode())
            devices[d.id] = d
            return deviceJson(d, true)
        }
        if (token == null || token != holder.token) throw Fail(Status.CONFLICT, "INSTALL_ID_TAKEN")
        if (nick.isNotEmpty()) rename(holder, JSONObject().put("nickname", nick))
        return deviceJson(holder, false)
    }

    private fun deviceJson(d: Device, withCode: Boolean) = JSONObject()
        .put("device_id", d.id).put("device_token", d.token).put("session_generation", d.generation)
        .put("nickname", d.nickname).apply { if (withCode) put("recovery_code", d.recoveryCode) }

    private fun rename(me: Device, b: JSONObject): JSONObject {
        val nick = b.optString("nickname").trim()
        if (nick.isEmpty()) throw Fail(Status.BAD_REQUEST, "BAD_REQUEST")
        me.nickname = nick
        channels.values.filter { me.id in it.members }.forEach { pushMembers(it) }
        return JSONObject().put("nickname", nick)
    }

    private fun deleteMe(me: Device): JSONObject {
        val mine = channels.values.filter { me.id in it.members }
        if (mine.any { it.members[me.id]?.role == "owner" && it.members.size > 1 }) {
            throw Fail(Status.CONFLICT, "OWNER_MUST_TRANSFER")
        }
        for (c in mine) if (c.members[me.id]?.role == "owner") deleteChannel(c) else removeMember(c, me.id, "left")
        for (c in channels.values) if (c.requests.remove(me.id)) pushMembers(c)
        devices.remove(me.id)
        mediaTokens.values.removeIf { it.deviceId == me.id }
        return JSONObject()
    }

    // ---- channels ----

    private fun channelJson(c: Chan, me: Device): JSONObject {
        val role = c.members[me.id]?.role.orEmpty()
        return JSONObject().put("", c.id).put("channel_id", c.id).put("name", c.name).put("role", role)
            .put("member_count", c.members.size)
            .apply { if (role == "owner" || role == "admin") put("invite_code", c.code) }
    }

    private fun create(me: Device, b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        if (name.isEmpty()) throw Fail(Status.BAD_REQUEST, "BAD_REQUEST")
        val key = b.optString("idempotency_key").let { if (it.isEmpty()) "" else "${me.id}/$it" }
        if (key.isNotEmpty()) idempotent[key]?.let { channels[it] }?.let { return channelJson(it, me) }
        val c = Chan(newId("c"), name)
        c.members[me.id] = Member(me.id, "owner")
        newCode(c)
        channels[c.id] = c
        if (key.isNotEmpty()) idempotent[key] = c.id
        return channelJson(c, me)
    }

    private fun newCode(c: Chan) {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (channels.values.any { it.code == code } || c.code == code)
        c.code = code
        c.expiresAt = now() + 24 * 3600 * 1000L
    }

    private fun inviteJson(c: Chan) = JSONObject().put("code", c.code).put("expires_at", c.expiresAt)
        .put("require_approval", c.approval).put("link", "https://service.example/i/${c.code}")

    /** The channel whose current, unexpired code this is, unless this device was kicked with it. */
    private fun invited(code: String, me: Device): Chan {
        val c = channels.values.firstOrNull { it.code == code.trim() && it.expiresAt > now() }
            ?: throw Fail(Status.NOT_FOUND, "INVITE_INVALID")
        if (c.blocked[me.id] == c.code) throw Fail(Status.FORBIDDEN, "INVITE_BLOCKED")
        return c
    }

    private fun join(me: Device, code: String): JSONObject {
        val c = invited(code, me)
        if (me.id !in c.members) {
            if (c.approval) {
                c.requests += me.id
                pushMembers(c)
                throw Fail(Status.CONFLICT, "JOIN_PENDING")
            }
            c.requests.remove(me.id)
            c.members[me.id] = Member(me.id, "member")
            pushMembers(c)
        }
        return channelJson(c, me)
    }

    private fun patchMember(c: Chan, mine: Member, target: String, b: JSONObject) {
        val t = c.members[target] ?: notFound()
        if (t === mine || t.role == "owner") denied()
        val role = if (b.has("role")) b.optString("role") else null
        val listen = if (b.has("listen_only")) b.optBoolean("listen_only") else null
        if (role != null && (mine.role != "owner" || role !in setOf("owner", "admin", "member"))) denied()
        if (listen != null && !(mine.role == "owner" || (mine.role == "admin" && t.role == "member"))) denied()
        if (role == "owner") {
            mine.role = "member"
            tell(c, mine.deviceId, JSONObject().put("type", "ROLE").put("listen_only", mine.listenOnly))
        }
        if (role != null) t.role = role
        if (listen != null && listen != t.listenOnly) {
            t.listenOnly = listen
            if (listen && c.turn?.device?.id == target) closeTurn(c, "listen_only")
        }
        tell(c, target, JSONObject().put("type", "ROLE").put("listen_only", t.listenOnly))
        pushMembers(c)
    }

    /** Leave (target is me) or kick. */
    private fun removeOrKick(c: Chan, mine: Member, target: String) {
        if (target == mine.deviceId) {
            if (mine.role == "owner") throw Fail(Status.CONFLICT, "OWNER_MUST_TRANSFER")
            removeMember(c, target, "left")
            return
        }
        val t = c.members[target] ?: notFound()
        if (!(mine.role == "owner" || (mine.role == "admin" && t.role == "member"))) denied()
        c.blocked[target] = c.code
        tell(c, target, JSONObject().put("type", "KICKED"))
        removeMember(c, target, "kicked")
    }

    private fun removeMember(c: Chan, id: String, reason: String) {
        c.members.remove(id)
        closeSockets(c, id, reason)
        if (c.turn?.device?.id == id) freeFloor(c)
        pushMembers(c)
    }

    private fun deleteChannel(c: Chan) {
        for (s in c.sockets) s.say(JSONObject().put("type", "CHANNEL_DELETED"))
        for (id in c.members.keys.toList()) closeSockets(c, id, "deleted")
        channels.remove(c.id)
        mediaTokens.values.removeIf { it.channelId == c.id }
    }

    private fun mediaSession(me: Device, channelId: String): JSONObject {
        val c = channels[channelId]
        if (c == null || me.id !in c.members) denied()
        val token = newSecret()
        mediaTokens[token] = MediaGrant(me.id, c.id, me.generation)
        return JSONObject().put("url", "ws://127.0.0.1:$port/media").put("token", token).put("room", c.id)
            .put("media_gate", "ok")
            .put("ice_servers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:$port"))))
    }

    // ---- helpers ----

    private fun manager(m: Member) { if (m.role != "owner" && m.role != "admin") denied() }

    private fun denied(): Nothing = throw Fail(Status.FORBIDDEN, "NO_PERMISSION")

    private fun notFound(): Nothing = throw Fail(Status.NOT_FOUND, "NOT_FOUND")

    private fun plain(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    private fun newSecret() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newId(prefix: String) = prefix + ByteArray(5).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newRecoveryCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..12).map { abc[random.nextInt(abc.length)] }.chunked(4).joinToString("-") { it.joinToString("") }
    }
}
