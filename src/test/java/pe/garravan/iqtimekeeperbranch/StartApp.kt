/*
 * Runs the app as a device would open it, against a local AttendanceServer fed the stub data file
 * and a TemperatureSensor with a fixed reading. Both use different ports from TestSupport's. The
 * activity class comes from the manifest's launch intent rather than being named, so the output
 * follows whatever the manifest declares. Both servers are stopped in finally, so a failing start
 * still frees their ports.
 */
package pe.garravan.iqtimekeeperbranch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.AttendanceServer
import standin.TemperatureSensor

/**
 * The start (mvn -B test -Pstart): the stand-ins on 127.0.0.1:8089 and :8090, then the manifest's
 * launcher activity under Robolectric; prints the texts of its first screen and writes
 * target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = AttendanceServer.start(8089, File("stubs/attendance-data.json"))
        val sensor = TemperatureSensor.start(8090, "36.5")
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // buildActivity needs Class<Activity>, so the cast assumes the launcher component is
            // an Activity.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            // Lets work posted during startup run before the screen is read.
            shadowOf(Looper.getMainLooper()).idle()

            val root = activity.window.decorView
            println("== ${type.simpleName} (${activity.title}) ==")
            printTexts(root)

            val png = File("target/start/first-screen.png").apply { parentFile!!.mkdirs() }
            // Sized to the decor view's layout; NATIVE graphics mode makes the draw produce real
            // pixels. Quality 100 has no effect on lossless PNG.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${png.absolutePath} ==")
        } finally {
            server.stop()
            sensor.stop()
        }
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped along with its whole subtree. EditText is tested before
        // TextView because it is one: it prints its hint in brackets even when empty, while other
        // TextViews print only non-empty text.
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("[${view.hint}] ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
