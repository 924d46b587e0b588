/*
 * Keeps this device's session in the private SharedPreferences file "session". Every getter reads
 * the preferences afresh, and every write uses apply(), which updates memory at once and writes to
 * disk later. saveDevice writes the four registration fields together and clear() removes the same
 * four, so registered turns false. The install id, mute list, agreed version, cues flag and server
 * URL are kept through clear().
 */
package kr.syvavo.hearyu.data

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.UUID

/** 이 기기의 저장된 세션: 서버 주소, 기기 등록, 설치 id, 뮤트 목록, 동의 표시, 신호음 설정. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** http는 디버그 빌드에서만 허용한다. */
    val allowCleartext = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Resolved again on every read; a server URL that was never saved reaches resolveStored as
     * null.
     */
    val serverUrl: String get() = ServerEndpoint.resolveStored(prefs.getString("server_url", null), allowCleartext)

    /**
     * A rejected address returns false and leaves the stored one as it was; an accepted one is
     * stored trimmed.
     */
    fun saveServerUrl(raw: String): Boolean {
        if (!ServerEndpoint.canSave(raw, allowCleartext)) return false
        prefs.edit().putString("server_url", raw.trim()).apply()
        return true
    }

    val deviceToken: String get() = prefs.getString("device_token", "").orEmpty()
    val deviceId: String get() = prefs.getString("device_id", "").orEmpty()
    val generation: Long get() = prefs.getLong("generation", 0L)
    val nickname: String get() = prefs.getString("nickname", "").orEmpty()
    /**
     * Derived from the token alone, so clear() or a blank token makes the phone unregistered.
     */
    val registered: Boolean get() = deviceToken.isNotBlank()

    fun saveDevice(device: Api.Device) {
        prefs.edit().putString("device_id", device.id).putString("device_token", device.token)
            .putLong("generation", device.generation).putString("nickname", device.nickname).apply()
    }

    /** 등록을 잊는다 (삭제했거나 서버가 AUTH_REQUIRED라고 할 때). */
    fun clear() {
        prefs.edit().remove("device_id").remove("device_token").remove("generation").remove("nickname").apply()
    }

    /**
     * The first call creates the id and persists it; later calls return the same one until
     * newInstallId replaces it.
     */
    fun installId(): String = prefs.getString("install_id", null) ?: newInstallId()

    fun newInstallId(): String = UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }

    fun setNickname(name: String) { prefs.edit().putString("nickname", name).apply() }

    /**
     * toSet hands callers a separate set, not the one SharedPreferences returned.
     */
    fun mutedIds(): Set<String> = prefs.getStringSet("muted", emptySet()).orEmpty().toSet()

    fun setMutedIds(ids: Set<String>) { prefs.edit().putStringSet("muted", ids).apply() }

    /** 동의한 약관 버전. Legal.needsConsent가 읽는다; 동의한 적이 없으면 어느 버전과도 다른 "-"다. */
    var agreed: String
        get() = prefs.getString("agreed", null) ?: "-"
        set(value) { prefs.edit().putString("agreed", value).apply() }

    /**
     * Defaults to on when never set.
     */
    var cues: Boolean
        get() = prefs.getBoolean("cues", true)
        set(value) { prefs.edit().putBoolean("cues", value).apply() }
}
