// HearYu server stand-in (not the real server): floor control over the control socket.
package stub.server

import java.util.UUID
import org.json.JSONObject

/** The turn that holds a channel's floor until [deadline] (ms), unless renewed. */
internal class Turn(val device: Device, val pressId: String, val turnId: String, var deadline: Long)

internal fun floorJson(c: Chan): JSONObject {
    val t = c.turn
    return JSONObject().put("type", "FLOOR").put("active", t != null)
        .put("speaker_device_id", t?.device?.id.orEmpty()).put("speaker_name", t?.device?.nickname.orEmpty())
}

/** Frees the floor and tells the channel. */
internal fun freeFloor(c: Chan) {
    c.turn = null
    for (s in c.sockets) s.say(floorJson(c))
}

/** Ends the current turn with TURN_CLOSED to its holder, then frees the floor. */
internal fun closeTurn(c: Chan, reason: String) {
    val t = c.turn ?: return
    tell(c, t.device.id, JSONObject().put("type", "TURN_CLOSED").put("turn_id", t.turnId).put("reason", reason))
    freeFloor(c)
}

internal fun StubServer.expireLeases() = synchronized(lock) {
    val now = now()
    for (c in channels.values) if ((c.turn?.deadline ?: Long.MAX_VALUE) <= now) closeTurn(c, "expired")
}

/** A message from a control socket. */
internal fun StubServer.control(s: Sock, text: String): Unit = synchronized(lock) {
    val c = s.chan
    val d = s.device
    if (s !in c.sockets) return
    val m = runCatching { JSONObject(text) }.getOrNull() ?: return
    val t = c.turn
    val mine = t != null && t.device === d
    when (m.optString("type")) {
        "REQUEST_FLOOR" -> {
            val press = m.optString("press_request_id")
            val reason = when {
                c.members[d.id]?.listenOnly != false -> "NO_PERMISSION"
                m.optLong("session_generation") != d.generation -> "STALE"
                t != null && !mine -> "BUSY"
                else -> null
            }
            if (reason != null) {
                s.say(JSONObject().put("type", "FLOOR_DENIED").put("press_request_id", press).put("reason", reason))
                return
            }
            // The same device asking again replaces its own turn.
            val turn = Turn(d, press, UUID.randomUUID().toString(), now() + leaseMs)
            c.turn = turn
            c.term++
            s.say(
                JSONObject().put("type", "FLOOR_GRANTED").put("ok", true).put("media_gate", "ok")
                    .put("press_request_id", press).put("turn_id", turn.turnId).put("floor_term", c.term)
                    .put("gate_revision", c.term).put("session_generation", d.generation).put("lease_ms", leaseMs)
            )
            for (o in c.sockets) o.say(floorJson(c))
        }
        "RENEW_FLOOR" -> {
            val id = m.optString("turn_id")
            val ok = mine && t!!.turnId == id
            if (ok) t!!.deadline = now() + leaseMs
            s.say(JSONObject().put("type", "RENEWED").put("turn_id", id).put("ok", ok).put("lease_ms", if (ok) leaseMs else 0L))
        }
        "END_TURN", "ABORT_TURN" -> if (mine && t!!.turnId == m.optString("turn_id")) freeFloor(c)
        "CANCEL_REQUEST" -> if (mine && t!!.pressId == m.optString("press_request_id")) freeFloor(c)
    }
}
