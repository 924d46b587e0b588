/*
 * Exercises the owner's invite screen: the code, the QR drawn on screen, the expiry text, the
 * share chooser, issuing a new code and the approval switch. openInvite registers this phone,
 * creates a channel through the API and navigates to the invite screen. shown then fetches the
 * channel's current invite from the server and waits until its code is on screen, so each
 * assertion ties the UI to server state. drawnQr renders the activity's decor view into a bitmap
 * and decodes it with readQr.
 */
package kr.syvavo.hearyu.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteTest : AppTest() {
    private lateinit var ch: Api.Channel

    /** This phone owns 우리방 and opens its invite screen from the people screen. */
    private fun openInvite(): Api.Invite {
        registerHere("방장폰")
        ch = api.createChannel(server.baseUrl, store.deviceToken, "우리방", "k")
        launch()
        click("우리방")
        click("👤")
        click("초대하기")
        return shown()
    }

    private fun shown() = api.invite(server.baseUrl, store.deviceToken, ch.id).also { waitForText(it.code) }

    /** The QR on screen read back from a pixel-exact picture of the screen, as the scan screen reads a photo. */
    private fun drawnQr(): String? {
        lateinit var picture: Bitmap
        scenario!!.onActivity { a ->
            val v = a.window.decorView
            // The class's NATIVE graphics mode is what makes this draw render real pixels that the
            // decoder can read.
            picture = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        return readQr(picture)
    }

    @Test fun showsCodeQrAndExpirySharesIssuesANewCodeAndTurnsApprovalOnAndOff() {
        val old = openInvite()
        assertEquals("https://service.example/i/${old.code}", drawnQr())
        val until = Instant.ofEpochMilli(old.expiresAt).atZone(ZoneId.systemDefault())
        // The expected expiry line is formatted in the device's default time zone, the same way
        // the screen formats it. The substring match allows words around it.
        waitForText(DateTimeFormatter.ofPattern("M월 d일 HH:mm").format(until) + "까지 쓸 수 있어요", substring = true)
        click("공유하기")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(old.code))

        val peer = Peer("민수")
        fun preview(code: String) = api.preview(server.baseUrl, peer.token, code)
        click("코드 재발급")
        waitFor("new code") { api.invite(server.baseUrl, store.deviceToken, ch.id).code != old.code }
        val code = shown().code
        // Issuing a new code invalidates the old one: a preview of the old code fails with
        // INVITE_INVALID, while the new code still previews.
        assertEquals("INVITE_INVALID", (runCatching { preview(old.code) }.exceptionOrNull() as ApiException).code)
        assertFalse(preview(code).approval)
        click("새 참가자는 방장 승인 후 입장")
        waitFor("approval on") { preview(code).approval }
        rule.onNode(isToggleable()).assertIsOn()
        click("새 참가자는 방장 승인 후 입장")
        waitFor("approval off") { !preview(code).approval }
        rule.onNode(isToggleable()).assertIsOff()
    }
}
