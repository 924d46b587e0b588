/*
 * Covers first-time registration and the recovery of an earlier device by its recovery code. The
 * first test registers by name and checks the saved session. It then walks the permission buttons
 * through their system requests, closes the app and relaunches to see the session kept. The second
 * test recovers an owner's device, so this phone takes over its device id and channels, and the
 * old token stops working.
 */
package kr.syvavo.hearyu.ui

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {
    @Test fun registersThisPhoneShowsTheRecoveryCodeAndStaysRegistered() {
        launch()
        waitForText("이름")
        rule.onNodeWithText("이름").performTextInput("민지")
        click("시작하기")
        waitForText("적어 뒀어요")
        // The registration is already saved while the recovery code is still on screen, before it
        // is acknowledged.
        assertTrue(store.registered)
        assertEquals("민지", store.nickname)
        click("적어 뒀어요")
        // Permissions: each button asks the system for its permission, then home.
        click("마이크 허용하러 가기")
        scenario!!.onActivity { assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked(it)) }
        click("알림 허용하러 가기")
        scenario!!.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked(it)) }
        click("홈으로")
        waitForText("아직 채널이 없어요")
        scenario!!.close()
        // The next run finds the saved session and starts at home.
        launch()
        waitForText("아직 채널이 없어요")
    }

    /**
     * Reads the permissions in the activity's latest system request, so the request from each
     * button is checked on its own.
     */
    private fun asked(activity: android.app.Activity) = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    @Test fun recoversTheOwnerOfAChannelWithItsRecoveryCode() {
        val old = Peer("방장")
        old.create("산악회")
        launch()
        click("전에 쓰던 기기(방장 권한) 복구하기")
        rule.onNodeWithText("복구 코드").performTextInput(old.device.recoveryCode)
        rule.onNodeWithText("이름").performTextInput("새폰")
        click("복구하기")
        waitForText("산악회")
        rule.onNodeWithText("방장 · 1명").assertExists()
        assertEquals(old.id, store.deviceId)
        // The old phone's session is over.
        val e = assertThrows(ApiException::class.java) { api.channels(server.baseUrl, old.token) }
        assertEquals("AUTH_REQUIRED", e.code)
    }
}
