/*
 * Wraps a JSON-over-HTTP service for devices, channels, invites, members and media sessions. Each
 * public method takes a base URL and a bearer token, builds a request through the `get`, `post` or
 * `delete` helpers, and hands it to `execute`. `execute` sends the request on one shared
 * OkHttpClient and returns the reply as a JSONObject, which the method maps into one of the small
 * data classes. Calls are synchronous and block the calling thread. A non-2xx reply becomes an
 * ApiException, and the only state kept between calls is the client.
 */
package kr.syvavo.hearyu.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client's callTimeout of 8 seconds bounds the whole call, covering connect, write and
 * read together.
 */
class Api(private val http: OkHttpClient = OkHttpClient.Builder()
    .callTimeout(8, TimeUnit.SECONDS).build()) {

    /**
     * recoveryCode is "" whenever the register reply has no "recovery_code" key, because
     * `optString` supplies that default.
     */
    data class Device(
        val id: String, val token: String, val generation: Long,
        val nickname: String, val recoveryCode: String = ""
    )

    /**
     * currentToken is optional because `post` adds the Authorization header only for a non-blank
     * token. recovery_code is sent only when it is non-blank. A missing device_id, device_token,
     * session_generation or nickname in the reply throws JSONException.
     */
    fun register(
        base: String,
        installId: String,
        nickname: String,
        currentToken: String? = null,
        recoveryCode: String? = null
    ): Device {
        val body = JSONObject().put("install_id", installId).put("nickname", nickname)
        if (!recoveryCode.isNullOrBlank()) body.put("recovery_code", recoveryCode)
        val j = post(base, currentToken, "/v1/devices", body)
        return Device(
            j.getString("device_id"), j.getString("device_token"),
            j.getLong("session_generation"), j.getString("nickname"),
            j.optString("recovery_code")
        )
    }

    /** 복구 코드를 새로 받는다 (인증됨). */
    fun newRecoveryCode(base: String, token: String): String =
        post(base, token, "/v1/me/recovery-code", JSONObject()).getString("recovery_code")

    /** 가입자 삭제. */
    fun deleteMe(base: String, token: String) { delete(base, token, "") }

    /**
     * Passing "PATCH" through `post`'s method parameter reuses the same body and header handling
     * with a different verb.
     */
    fun rename(base: String, token: String, nickname: String) {
        post(base, token, "", JSONObject().put("nickname", nickname), "PATCH")
    }

    /**
     * inviteCode is null rather than blank, because `channel()` converts a missing or blank
     * invite_code to null.
     */
    data class Channel(val id: String, val name: String, val role: String, val members: Int, val inviteCode: String?)

    fun channels(base: String, token: String): List<Channel> {
        /**
         * A reply without a "channels" array yields an empty list instead of an error. An array
         * element that is not an object throws.
         */
        val arr = get(base, token, "/v1/channels").optJSONArray("channels") ?: return emptyList()
        return (0 until arr.length()).map { channel(arr.getJSONObject(it)) }
    }

    /**
     * idempotency_key is sent unchanged alongside the name. The reply goes through `channel()`, so
     * it needs the same fields as a listed channel.
     */
    fun createChannel(
        base: String, token: String, name: String, idempotencyKey: String
    ): Channel {
        val j = post(
            base, token, "/v1/channels",
            JSONObject().put("name", name).put("idempotency_key", idempotencyKey)
        )
        return channel(j)
    }

    data class Preview(val channelName: String, val approval: Boolean)

    fun preview(base: String, token: String, code: String): Preview {
        val j = post(base, token, "/v1/invites/preview", JSONObject().put("code", code))
        /**
         * Missing keys fall back to "" for the name and false for approval_required.
         */
        return Preview(j.optString("channel_name"), j.optBoolean("approval_required"))
    }

    fun join(base: String, token: String, code: String): Channel =
        channel(post(base, token, "/v1/channel-joins", JSONObject().put("code", code)))

    data class Invite(val code: String, val expiresAt: Long, val approval: Boolean, val link: String = "")

    fun invite(base: String, token: String, channelId: String): Invite =
        inviteOf(get(base, token, "/v1/channels/$channelId/invite"))

    data class Member(val id: String, val nickname: String, val role: String, val listenOnly: Boolean, val online: Boolean)

    fun members(base: String, token: String, channelId: String): List<Member> {
        val arr = get(base, token, "/v1/channels/$channelId/members").optJSONArray("members")
            ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // device_id is required and throws if absent. The other fields default to "" or false.
            Member(o.getString("device_id"), o.optString("nickname"), o.optString("role"), o.optBoolean("listen_only"), o.optBoolean("online"))
        }
    }

    /**
     * The reply is parsed by `inviteOf`, exactly like `invite()`, so both return the same Invite
     * shape.
     */
    fun rotateInvite(base: String, token: String, channelId: String): Invite =
        inviteOf(post(base, token, "/v1/channels/$channelId/invites", JSONObject()))

    fun setApproval(base: String, token: String, channelId: String, on: Boolean) {
        post(base, token, "/v1/channels/$channelId", JSONObject().put("require_approval", on), "PATCH")
    }

    data class Pending(val id: String, val nickname: String)

    fun pending(base: String, token: String, channelId: String): List<Pending> {
        val arr = get(base, token, "/v1/channels/$channelId/requests").optJSONArray("requests")
            ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Pending(o.getString("device_id"), o.optString("nickname"))
        }
    }

    fun accept(base: String, token: String, channelId: String, deviceId: String) {
        post(base, token, "/v1/channels/$channelId/requests/$deviceId/accept", JSONObject())
    }

    fun reject(base: String, token: String, channelId: String, deviceId: String) {
        post(base, token, "/v1/channels/$channelId/requests/$deviceId/reject", JSONObject())
    }

    /**
     * A null argument is left out of the body, so only the given fields are sent. With both null,
     * the PATCH body is {}.
     */
    fun patchMember(
        base: String, token: String, channelId: String, deviceId: String,
        role: String?, listenOnly: Boolean?
    ) {
        val b = JSONObject()
        if (role != null) b.put("role", role)
        if (listenOnly != null) b.put("listen_only", listenOnly)
        post(base, token, "/v1/channels/$channelId/members/$deviceId", b, "PATCH")
    }

    fun kick(base: String, token: String, channelId: String, deviceId: String) {
        delete(base, token, "/v1/channels/$channelId/members/$deviceId")
    }

    fun leave(base: String, token: String, channelId: String, deviceId: String) {
        delete(base, token, "/v1/channels/$channelId/members/$deviceId")
    }

    fun deleteChannel(base: String, token: String, channelId: String) {
        delete(base, token, "/v1/channels/$channelId")
    }

    fun report(base: String, token: String, channelId: String, deviceId: String, reason: String, note: String) {
        post(base, token, "/v1/channels/$channelId/reports",
            JSONObject().put("target_device_id", deviceId).put("reason", reason).put("note", note))
    }

    /**
     * tlsInsecureDev is false when the server omits tls_insecure_dev.
     */
    data class IceServer(
        val urls: List<String>, val username: String, val credential: String,
        val tlsInsecureDev: Boolean = false
    )

    data class MediaSession(
        val url: String, val token: String, val room: String, val gate: String,
        val iceServers: List<IceServer> = emptyList()
    )

    /**
     * Every field is read with `opt*`, so missing keys give "" and an absent ice_servers gives an
     * empty list.
     */
    fun mediaSession(base: String, token: String, channelId: String): MediaSession {
        val j = post(base, token, "/v1/media-sessions", JSONObject().put("channel_id", channelId))
        return MediaSession(
            j.optString("url"), j.optString("token"),
            j.optString("room"), j.optString("media_gate"),
            iceServersOf(j.optJSONArray("ice_servers"))
        )
    }

    /**
     * Entries that are not objects, or that have no non-blank URL, are dropped. For example,
     * [{"urls":"stun:a"}, {"urls":[""]}, 5] yields one server. When urls is an array, only its
     * entries are used, so an array of blanks is not retried as a string.
     */
    private fun iceServersOf(arr: org.json.JSONArray?): List<IceServer> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // "urls" may be an array or a single string
            val urls = o.optJSONArray("urls")?.let { a ->
                (0 until a.length()).mapNotNull { k -> a.optString(k).takeIf { it.isNotBlank() } }
            } ?: listOfNotNull(o.optString("urls").takeIf { it.isNotBlank() })
            if (urls.isEmpty()) return@mapNotNull null
            IceServer(
                urls, o.optString("username"), o.optString("credential"),
                o.optBoolean("tls_insecure_dev")
            )
        }
    }

    /**
     * expires_at reads as 0 when absent, and link as "".
     */
    private fun inviteOf(o: JSONObject) = Invite(
        o.optString("code"), o.optLong("expires_at"),
        o.optBoolean("require_approval"), o.optString("link")
    )

    /**
     * member_count reads as 0 when absent.
     */
    private fun channel(o: JSONObject) = Channel(
        o.getString(""), o.getString("name"), o.optString("role"),
        o.optInt("member_count"), o.optString("invite_code").ifBlank { null }
    )

    private fun get(base: String, token: String, path: String): JSONObject =
        execute(
            Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
                .header("Authorization", "Bearer $token").get().build()
        )

    /**
     * Unlike `get` and `delete`, which always send "Bearer $token", this helper omits the header
     * for a null or blank token.
     */
    private fun post(
        base: String, token: String?, path: String, body: JSONObject,
        method: String = "POST"
    ): JSONObject {
        val rb = body.toString().toRequestBody(JSON)
        val req = Request.Builder().url(base.trimEnd(*charArrayOf()) + path).method(method, rb)
        if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
        return execute(req.build())
    }

    private fun delete(base: String, token: String, path: String): JSONObject =
        execute(
            Request.Builder().url(base.trimEnd(*charArrayOf()) + path).delete()
                .header("Authorization", "Bearer $token").build()
        )

    /**
     * `use` closes the response after the body is read in full. A body that does not start with
     * "{" (empty, an array or HTML) becomes an empty JSONObject. On success, a caller's
     * `getString` on that empty object then throws JSONException. On failure, the message falls
     * back to the status code, so a 500 with an empty body gives ApiException("HTTP_500"). A body
     * that starts with "{" but is malformed throws JSONException before the status is checked.
     */
    private fun execute(req: Request): JSONObject =
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val j = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            if (!resp.isSuccessful)
                throw ApiException(j.optString("error").ifBlank { "HTTP_${resp.code}" })
            j
        }

    companion object {
        /**
         * `post` uses this media type for every request body it builds.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
