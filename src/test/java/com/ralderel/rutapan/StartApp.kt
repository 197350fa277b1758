/*
 * Drives the application's launcher screen under Robolectric against a local StubServer and dumps
 * what it shows. start resolves the launcher activity through the package manager and builds it
 * with the launch intent. It then walks the decor view for visible text and draws the same view
 * into a PNG before stopping the server.
 */
package com.ralderel.rutapan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralderel.rutapan.stubserver.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the server stand-in on 127.0.0.1, then, under Robolectric as the Android host,
 * the application and the launcher activity that the manifest names. Prints the screen's visible text and
 * saves it as target/start-screen.png. Left out of `mvn test`; run with `-Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val port = StubServer.start(Integer.getInteger("rutapan.port", 8080))
        // The URL uses the port that StubServer.start returns and is set before the activity is
        // built; rutapan.port overrides the default 8080.
        System.setProperty("rutapan.server.url", "http://127.0.0.1:$port")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val root = activity.window.decorView
        println("${app.javaClass.simpleName} started ${type.simpleName}; server stand-in on http://127.0.0.1:$port")
        printText(root)
        // The decor view already has its size from setup, fixed by the w360dp-h640dp-xhdpi
        // qualifiers, and native graphics mode draws real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start-screen.png")
        StubServer.stop()
    }

    private fun printText(view: View) {
        // A hidden view hides its whole subtree, and a TextView with blank text falls back to its
        // hint.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifBlank { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
