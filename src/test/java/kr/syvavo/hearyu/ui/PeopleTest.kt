/*
 * Tests the people screen of a channel, where an owner or admin manages members: muting and
 * reporting, role and listen-only changes, handing over ownership, approving requests, kicking and
 * deleting. Each test sets up its state through the API, then opens the screen through Home, the
 * channel and the 👤 button. It acts through per-member menus and checks the server's member list
 * or report log, not only the screen. member returns null once a peer is no longer listed, and
 * several tests use that to confirm a removal.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.radio.RadioRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PeopleTest : AppTest() {
    private lateinit var ch: Api.Channel
    private val base get() = server.baseUrl

    /** This phone owns 우리방 with [peers] in it, and opens its people screen: Home → the channel → radio → 👤. */
    private fun ownerWith(vararg peers: Peer) {
        registerHere("방장폰")
        ch = api.createChannel(base, store.deviceToken, "우리방", "k")
        // Each peer joins with an invite code fetched by this phone as owner, then opens its
        // control connection. The first test relies on this to see both members shown as
        // connected.
        peers.forEach { it.join(api.invite(base, store.deviceToken, ch.id).code); it.openControl(ch.id) }
        openPeople()
    }

    private fun openPeople() {
        launch()
        click(ch.name)
        click("👤")
        // The screen is ready once the line starting with 나는 appears; it states this phone's own
        // role, which a later test reads to confirm a handover.
        waitForText("나는 ", substring = true)
    }

    /** Home, and it stays there: no ejection notice follows my own leave or delete. */
    private fun home() {
        waitForText("아직 채널이 없어요")
        // Waiting a second after reaching Home gives any late notice time to appear. The count
        // then shows that the empty-Home text is there exactly once.
        pump(1000)
        assertEquals(1, count("아직 채널이 없어요"))
        assertNull(RadioRuntime.channel)
    }

    private fun member(p: Peer) = api.members(base, store.deviceToken, ch.id).firstOrNull { it.id == p.id }
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Opens [name]'s member menu and taps [item] in it. */
    private fun menu(name: String, item: String) {
        // The menu button is found by a content description built from the member's name, and it
        // exists only after the list has loaded.
        waitFor(name) { rule.onAllNodesWithContentDescription("$name 메뉴").fetchSemanticsNodes().isNotEmpty() }
        tap(rule.onNodeWithContentDescription("$name 메뉴"))
        click(item)
    }

    @Test fun ownerSeesBothMembersOnlineMutesOneOnThisPhoneAndReportsIt() {
        val minsu = Peer("민수")
        ownerWith(minsu)
        waitFor("both online") { count("연결됨") == 2 }
        assertEquals(1, count("방장"))
        assertEquals(2, count("참가자")) // the title and 민수's role
        menu("민수", "이 사람 소리 끄기")
        waitForText("소리 끔")
        assertEquals(setOf(minsu.id), store.mutedIds())
        menu("민수", "신고하기")
        click("욕설·괴롭힘")
        click("신고 보내기")
        waitForText("신고를 보냈어요. 운영자가 확인합니다.")
        val report = server.reports.single()
        assertEquals(minsu.id, report.getString("target_device_id"))
        assertEquals("abuse", report.getString("reason"))
    }

    @Test fun ownerMakesAMemberAdminAndListenOnlyAndBack() {
        val minsu = Peer("민수")
        ownerWith(minsu)
        menu("민수", "부방장 지정")
        waitForText("부방장")
        assertEquals("admin", member(minsu)!!.role)
        menu("민수", "부방장 해제")
        waitFor("member again") { member(minsu)!!.role == "member" }
        menu("민수", "청취 전용 켜기")
        waitForText("청취 전용")
        assertTrue(member(minsu)!!.listenOnly)
        menu("민수", "청취 전용 끄기")
        waitFor("listen-only off") { !member(minsu)!!.listenOnly }
    }

    @Test fun ownerHandsOverThenLeavesAsAMember() {
        val minsu = Peer("민수")
        ownerWith(minsu)
        menu("민수", "방장 넘기기")
        click("넘기기")
        waitForText("나는 참가자")
        assertEquals("owner", member(minsu)!!.role)
        click("채널 나가기")
        click("나가기")
        home()
        assertTrue(api.members(base, minsu.token, ch.id).none { it.id == store.deviceId })
    }

    @Test fun ownerAcceptsOneRequestRejectsAnotherAndKicksTheAccepted() {
        ownerWith()
        api.setApproval(base, store.deviceToken, ch.id, true)
        val jiwoo = Peer("지우")
        val hana = Peer("하나")
        val code = api.invite(base, store.deviceToken, ch.id).code
        // runCatching keeps the test going whatever each join call reports while approval is on.
        // Both requests are then expected to show on the screen.
        listOf(jiwoo, hana).forEach { runCatching { it.join(code) } }
        waitForText("하나")
        tap(rule.onAllNodesWithText("수락")[0]) // 지우 asked first
        waitFor("지우 accepted") { member(jiwoo) != null }
        // After one acceptance a single 수락 button remains, so the following 거절 tap applies to the
        // other request.
        waitFor("one request left") { count("수락") == 1 }
        click("거절")
        waitFor("no requests") { api.pending(base, store.deviceToken, ch.id).isEmpty() }
        assertNull(member(hana))
        // The accepted peer opens its control connection so that the kick can reach it as a KICKED
        // message and close its socket with the reason kicked.
        jiwoo.openControl(ch.id)
        menu("지우", "내보내기")
        click("내보내기")
        jiwoo.expect("KICKED")
        waitFor("socket closed") { jiwoo.closeReason == "kicked" }
        assertNull(member(jiwoo))
    }

    @Test fun ownerDeletesTheChannelOnlyAfterBothConfirmations() {
        ownerWith(Peer("민수"))
        click("채널 삭제")
        click("다음")
        // After the first confirmation the channel still exists on the server; only the second
        // confirmation deletes it.
        assertEquals(1, api.channels(base, store.deviceToken).size)
        click("삭제")
        home()
        assertTrue(api.channels(base, store.deviceToken).isEmpty())
    }

    @Test fun anAdminWhoseRightsWereTakenMeanwhileSeesTheRefusalExplained() {
        val owner = Peer("지수")
        val minsu = Peer("민수")
        registerHere("부방장폰")
        ch = owner.create("우리방")
        val code = owner.invite(ch.id).code
        api.join(base, store.deviceToken, code)
        minsu.join(code)
        // This phone is made admin before the screen opens, so its menu for the other member
        // offers 내보내기.
        api.patchMember(base, owner.token, ch.id, store.deviceId, "admin", null)
        openPeople()
        menu("민수", "내보내기")
        // The rights are taken back after the menu is open but before the confirmation. The server
        // therefore refuses the kick, the refusal text is shown and the member stays.
        api.patchMember(base, owner.token, ch.id, store.deviceId, "member", null)
        click("내보내기")
        waitForText("이 작업을 할 권한이 없어요.")
        assertNotNull(member(minsu))
    }
}
