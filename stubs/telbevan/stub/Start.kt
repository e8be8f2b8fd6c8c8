package telbevan.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import telbevan.app.MainActivity
import java.io.File

/**
 * The README's start, and the host's part of it only: the stand-in server on 127.0.0.1, the key
 * store stand-in and the SDK's fake device, then `MainActivity` (with `WalletApplication`, from the
 * manifest) in Robolectric, the app pointed at the server through `ActiveNetwork`. What the screen
 * shows is written to the PNG named by `-Dstart.png` (`target/start.png` when not given).
 *
 *     mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("ENABLE_FAKE", "true")
        StubServer().start().use { server ->
            server.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The vault is read on its own thread and the answer posted back to the main thread.
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("start.png", "target/start.png"))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The first screen is in ${file.absolutePath}")
        }
    }
}
