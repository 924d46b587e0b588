// HearYu server stand-in (not the real server): its control and media-room WebSockets.
package stub.server

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** One WebSocket: a channel's control socket, or (media) a device's connection to the channel's room. */
internal class Sock(
    private val server: StubServer,
    handshake: IHTTPSession,
    val chan: Chan,
    val device: Device,
    val media: Boolean,
) : NanoWSD.WebSocket(handshake) {
    override fun onOpen() = server.opened(this)

    override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) = server.closed(this)

    // The room's {"type":"mic"} messages are not needed.
    override fun onMessage(frame: WebSocketFrame) { if (!media) server.control(this, frame.textPayload) }

    override fun onPong(frame: WebSocketFrame) = Unit

    override fun onException(e: IOException) = Unit

    fun say(o: JSONObject) {
        try { send(o.toString()) } catch (_: IOException) { }
    }

    fun end(reason: String) {
        try { close(WebSocketFrame.CloseCode.NormalClosure, reason, false) } catch (_: IOException) { }
    }
}

private fun participant(d: Device) = JSONObject().put("identity", d.id).put("name", d.nickname)

internal fun StubServer.opened(s: Sock): Unit = synchronized(lock) {
    val c = s.chan
    val member = c.members[s.device.id]
    // Removed between the upgrade and now.
    if (member == null || channels[c.id] !== c) { s.end("left"); return }
    if (s.media) {
        val old = c.room.put(s.device.id, s)
        s.say(JSONObject().put("type", "joined").put("identity", s.device.id).put("participants",
            JSONArray().apply { for (o in c.room.values) if (o !== s) put(participant(o.device)) }))
        // A device's second connection replaces its first; the others saw no one leave.
        if (old != null) old.end("replaced")
        else for (o in c.room.values) if (o !== s) o.say(participant(s.device).put("type", "participant_joined"))
    } else {
        c.sockets += s
        s.say(floorJson(c))
        // The current listen-only state, also when it changed while the device was away.
        s.say(JSONObject().put("type", "ROLE").put("listen_only", member.listenOnly))
        pushMembers(c) // online changed
    }
}

internal fun StubServer.closed(s: Sock): Unit = synchronized(lock) {
    val c = s.chan
    if (s.media) {
        if (c.room[s.device.id] === s) {
            c.room.remove(s.device.id)
            for (o in c.room.values) o.say(JSONObject().put("type", "participant_left").put("identity", s.device.id))
        }
    } else if (c.sockets.remove(s)) {
        // The holder without a control socket can no longer renew: the floor is freed now.
        if (c.turn?.device?.id == s.device.id && c.sockets.none { it.device === s.device }) freeFloor(c)
        pushMembers(c)
    }
}

/** Closes the device's control and room sockets in this channel with the given reason. */
internal fun closeSockets(c: Chan, deviceId: String, reason: String) {
    for (s in c.sockets.filter { it.device.id == deviceId }) { c.sockets.remove(s); s.end(reason) }
    c.room.remove(deviceId)?.let { s ->
        s.end(reason)
        for (o in c.room.values) o.say(JSONObject().put("type", "participant_left").put("identity", deviceId))
    }
}

/** Sends to the device's control sockets in this channel. */
internal fun tell(c: Chan, deviceId: String, o: JSONObject) {
    for (s in c.sockets) if (s.device.id == deviceId) s.say(o)
}

internal fun pushMembers(c: Chan) {
    for (s in c.sockets) s.say(JSONObject().put("type", "MEMBERS"))
}
