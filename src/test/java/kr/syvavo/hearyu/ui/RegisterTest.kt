package kr.syvavo.hearyu.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kr.syvavo.hearyu.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterTest : AppTest() {
    @Test fun registersThisPhoneShowsTheRecoveryCodeAndStaysRegistered() {
        launch()
        waitForText("이름")
        rule.onNodeWithText("이름").performTextInput("민지")
        click("시작하기")
        waitForText("적어 뒀어요")
        assertTrue(store.registered)
        assertEquals("민지", store.nickname)
        click("적어 뒀어요")
        waitForText("마이크 허용하러 가기")
        scenario!!.close()
        // The next run finds the saved session and starts at home.
        launch()
        waitForText("아직 채널이 없어요")
    }
}
