package kr.syvavo.hearyu

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kr.syvavo.hearyu.radio.RadioRuntime
import kr.syvavo.hearyu.ui.HearyuApp
import kr.syvavo.hearyu.ui.PendingInvite

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with dark, transparent status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        takeInvite(intent)
        setContent { HearyuApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeInvite(intent)
    }

    // Backgrounding the app cancels any ongoing radio input.
    override fun onStop() {
        RadioRuntime.cancelAllInput()
        super.onStop()
    }

    // A VIEW intent's link path is parsed into an invite code and handed to the shared store,
    // which the UI observes.
    private fun takeInvite(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        PendingInvite.parse(intent.data?.path)?.let { PendingInvite.code.value = it }
    }
}
