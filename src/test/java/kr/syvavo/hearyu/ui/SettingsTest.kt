/*
 * Tests the Settings screen against the server: renaming, the server address, the cue toggle, the
 * terms link, a new recovery code and deleting this phone. Each change is checked in the local
 * session store and, where it applies, on the server too. refused runs a call that is expected to
 * fail and returns the ApiException code for comparison. The second test clears and restores the
 * application's debuggable flag to check how a saved loopback http address is treated.
 */
package kr.syvavo.hearyu.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import java.util.UUID
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.data.ApiException
import kr.syvavo.hearyu.data.Legal
import kr.syvavo.hearyu.data.ServerEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun refused(block: () -> Unit) = assertThrows(ApiException::class.java, block).code

    @Test fun renamesSetsTheServerAndCuesRenewsTheRecoveryCodeAndDeletesThisPhone() {
        val me = registerHere()
        val owner = Peer("방장")
        val ch = owner.create("산악회")
        api.join(store.serverUrl, store.deviceToken, ch.inviteCode!!)
        launch()
        click("설정")
        rule.onNodeWithText("이름").performTextReplacement("지훈")
        click("이름 저장")
        waitForText("이름을 저장했어요.")
        assertEquals("지훈", store.nickname)
        assertTrue(api.members(server.baseUrl, owner.token, ch.id).any { it.id == me.id && it.nickname == "지훈" })

        rule.onNodeWithText("서버 주소").performTextReplacement("radio.example")
        click("저장")
        // An address without a scheme is refused, and the stored address stays as it was.
        waitForText("이 주소는 쓸 수 없어요. https:// 주소를 넣어 주세요.")
        assertEquals(server.baseUrl, store.serverUrl)
        // Loopback http is fine in this debuggable build; the calls below go through the new address.
        val local = server.baseUrl + "/"
        rule.onNodeWithText("서버 주소").performTextReplacement(local)
        click("저장")
        waitForText("서버 주소를 저장했어요.")
        assertEquals(local, store.serverUrl)

        click("신호음")
        assertFalse(store.cues)

        click("이용약관")
        scenario!!.onActivity {
            val open = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Legal.TERMS_URL, open.action to open.dataString)
        }

        click("새 복구 코드 받기")
        waitForText("적어 뒀어요")
        val code = rule.onNodeWithTag("recovery").fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertNotEquals(me.recoveryCode, code)
        // Registering with the previous recovery code now fails, which shows the new code replaced
        // it instead of being added alongside it.
        assertEquals("RECOVERY_INVALID", refused { api.register(server.baseUrl, UUID.randomUUID().toString(), "x", null, me.recoveryCode) })
        click("적어 뒀어요")

        click("이 기기 등록 지우기")
        click("지우기")
        waitForText("시작하기")
        assertFalse(store.registered)
        assertEquals("AUTH_REQUIRED", refused { api.channels(server.baseUrl, me.token) })
    }

    @Test fun savedLoopbackHttpIsUsedOnlyInADebuggableBuild() {
        val info = app.applicationInfo
        assertEquals(server.baseUrl, store.serverUrl)
        // With FLAG_DEBUGGABLE cleared, the store reports the production endpoint instead of the
        // saved loopback address and refuses to save an http one. The finally block sets the flag
        // again, so the last check and later tests see a debuggable build.
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        try {
            assertEquals(ServerEndpoint.PRODUCTION, store.serverUrl)
            assertFalse(store.saveServerUrl("http://127.0.0.1:8787"))
        } finally {
            info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        }
        assertEquals(server.baseUrl, store.serverUrl)
    }
}
