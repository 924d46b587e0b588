/*
 * Covers the ways a registered phone reaches a channel's join preview and joins: typing a code,
 * photographing an invite QR, and opening an invite link at launch, while running and across a
 * rotation. invite builds the owner's channel and, if asked, turns on approval before requesting
 * the invite, so the code or link already carries that setting. snap answers the app's camera
 * request by dispatching a result bitmap straight into the activity's result registry. view wraps
 * a link in a VIEW intent aimed at MainActivity.
 */
package kr.syvavo.hearyu.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kr.syvavo.hearyu.AppTest
import kr.syvavo.hearyu.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JoinTest : AppTest() {
    /**
     * Lazy, so the peer is created on first use and only in tests that touch it.
     */
    private val owner by lazy { Peer("방장") }

    /** A channel of [owner] and its invite. */
    private fun invite(name: String, approval: Boolean = false) = owner.create(name).let { ch ->
        if (approval) api.setApproval(server.baseUrl, owner.token, ch.id, true)
        owner.invite(ch.id)
    }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)

    @Test fun joinsByCodeAfterAWrongOne() {
        val ch = owner.create("등산")
        val code = ch.inviteCode!!
        registerHere()
        launch()
        click("코드로 들어가기")
        // The wrong code always differs from the real one: when the real code happens to be
        // 111111, 222222 is typed instead.
        rule.onNodeWithTag("code").performTextInput(if (code == "111111") "222222" else "111111")
        click("확인")
        waitForText("초대가 없거나 만료됐어요.")
        rule.onNodeWithTag("code").performTextReplacement(code)
        click("확인")
        waitForText("등산")
        click("들어가기")
        waitForText("무전 끄기")
        assertEquals(2, api.members(server.baseUrl, owner.token, ch.id).size)
    }

    @Test fun joiningAChannelThatNeedsApprovalShowsTheWaitingNotice() {
        val code = invite("야영", approval = true).code
        registerHere()
        launch()
        click("코드로 들어가기")
        rule.onNodeWithTag("code").performTextInput(code)
        click("확인")
        waitForText("방장이 수락해야 들어갈 수 있어요.")
        click("들어가기")
        waitForText("승인을 기다리고 있어요")
        click("홈으로")
        waitForText("아직 채널이 없어요")
    }

    @Test fun joinsByAPictureOfTheInviteQr() {
        val link = invite("캠핑").link
        registerHere()
        launch()
        click("QR 스캔")
        // A blank white picture holds no QR, so the scan screen must report that before the real
        // code is tried.
        snap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        waitForText("QR 코드를 찾지 못했어요")
        // The QR matrix is painted pixel by pixel, black for set modules and white otherwise, so
        // the photo encodes exactly the invite link.
        val m = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300)
        snap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until 300) for (x in 0 until 300) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        })
        waitForText("캠핑")
        rule.onNodeWithText("들어가기").assertExists()
    }

    /** Takes a picture: the camera app answers with [bitmap]. */
    private fun snap(bitmap: Bitmap) {
        click("사진 찍기")
        scenario!!.onActivity {
            val camera = shadowOf(it).nextStartedActivityForResult
            // The picture goes in the data extra of a RESULT_OK intent, under the request code of
            // the activity the app has just started for a result.
            it.activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        }
        pump()
    }

    @Test fun invitesLinksOpenTheJoinPreviewAtStartAndWhileRunning() {
        val first = invite("캠핑").link
        val second = invite("낚시").link
        registerHere()
        launch(view(first))
        waitForText("캠핑")
        rule.onNodeWithText("들어가기").assertExists()
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view(second)) }
        waitForText("낚시")
        rule.onNodeWithText("들어가기").assertExists()
    }

    @Test fun turningThePhoneKeepsTheRadioOfAJoinedInvite() {
        val link = invite("캠핑").link
        registerHere()
        // Built with Robolectric directly instead of launch, so the test holds the controller it
        // needs for configurationChange and for tearing the activity down at the end.
        val activity = Robolectric.buildActivity(MainActivity::class.java, view(link)).setup().also { pump(300) }
        click("들어가기")
        waitForText("무전 끄기")
        RuntimeEnvironment.setQualifiers("+land")
        activity.configurationChange()
        pump()
        // After the rotation the preview does not come back and the radio screen remains, so the
        // link is not handled a second time.
        rule.onNodeWithText("들어가기").assertDoesNotExist()
        click("무전 끄기")
        waitForText("코드로 들어가기")
        activity.pause().stop().destroy()
    }
}
