/*
 * Drives the Home screen against the test server. One test checks that channels created or joined
 * through the API after launch appear with their role and member count once Home is shown again,
 * and that tapping one opens its radio. The other creates a channel through the form and compares
 * the invite code on screen with the server's.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import kr.syvavo.hearyu.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun listsMyChannelsWithRoleAndMembersAndOpensOne() {
        registerHere()
        launch()
        waitForText("아직 채널이 없어요")
        api.createChannel(store.serverUrl, store.deviceToken, "산악회", UUID.randomUUID().toString())
        val owner = Peer("민지")
        api.join(store.serverUrl, store.deviceToken, owner.create("낚시").inviteCode!!)
        // Home reloads whenever it is shown again.
        click("설정")
        click("뒤로")
        // The channel this phone created has only its owner. The joined channel counts the other
        // peer as well as this phone, hence two.
        waitForText("방장 · 1명")
        rule.onNodeWithText("참가자 · 2명").assertExists()
        click("낚시")
        waitForText("무전 끄기")
        rule.onNodeWithText("낚시").assertExists()
    }

    @Test fun createsAChannelAndShowsItsInviteCode() {
        registerHere()
        launch()
        click("채널 만들기")
        rule.onNodeWithText("채널 이름").performTextInput("등산 모임")
        click("만들기")
        waitForText("초대하기")
        val code = api.channels(store.serverUrl, store.deviceToken).single().inviteCode!!
        waitForText(code)
        // The code on screen is the server's: another phone can look it up.
        assertEquals("등산 모임", Peer("민지").let { api.preview(server.baseUrl, it.token, code).channelName })
    }
}
