// Host stand-in: starts the app under Robolectric (its host here) against the server stand-in and saves the first screen.
package stub.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kr.syvavo.hearyu.MainActivity
import kr.syvavo.hearyu.data.SessionStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

/** `mvn test -Dtest=Launch`: the server on 127.0.0.1 (port: -Dhearyu.port, else a free one), then MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        val server = StubServer(System.getProperty("hearyu.port")?.toIntOrNull() ?: 0).start()
        try {
            // The app reaches the server through its own server-address setting.
            SessionStore(ApplicationProvider.getApplicationContext()).saveServerUrl(server.baseUrl)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val out = File(System.getProperty("hearyu.png") ?: "target/hearyu-start.png")
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("HearYu started against ${server.baseUrl}; first screen saved to ${out.absolutePath}")
                }
            }
        } finally {
            server.stop()
        }
    }
}
