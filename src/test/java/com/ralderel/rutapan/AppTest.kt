package com.ralderel.rutapan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralderel.rutapan.stubserver.StubServer
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Base of the job tests: the app as Robolectric hosts it, pointed at the server stand-in, which starts
 * from its seed for each test. Seed users: chofer@rutapan.test / ruta123, admin@rutapan.test / admin123,
 * almacen@rutapan.test / almacen123.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server: JSONObject get() = StubServer.state

    @Before
    fun startServer() {
        System.setProperty("rutapan.server.url", "http://127.0.0.1:${StubServer.start(0)}")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopServer() {
        // A sync that a screen started holds the engine's lock until its coroutine resumes on the main looper,
        // which Robolectric resets between tests: let it finish first.
        val lock = OfflineSyncEngine::class.java.getDeclaredField("syncMutex").apply { isAccessible = true }.get(OfflineSyncEngine) as Mutex
        waitUntil("sync to finish") { !lock.isLocked }
        StubServer.stop()
    }

    /** Runs the main looper until [done] holds; the app's network calls finish on their own threads. */
    protected fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    protected fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the activity that [from] started last. */
    protected fun next(from: Activity): Activity {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing was started" }
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Logs in through the launcher screen as a user does and returns the home screen it opens. */
    protected fun login(email: String, password: String): Activity {
        val screen = start(LoginActivity::class.java)
        val inputs = views(screen).filterIsInstance<EditText>()
        inputs[0].setText(email)
        inputs[1].setText(password)
        click(screen, "Iniciar sesión")
        waitUntil("login") { screen.isFinishing }
        return next(screen)
    }

    protected fun views(activity: Activity): List<View> = views(activity.window.decorView)

    protected fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) ?: true

    /** The visible text of a screen (or of the open dialog), one view a line. */
    protected fun text(root: View): String =
        views(root).filter { it is TextView && shown(it) }.joinToString("\n") { (it as TextView).text }

    protected fun text(activity: Activity): String = text(activity.window.decorView)

    /** Clicks the visible view whose text is [label]. */
    protected fun click(root: View, label: String) {
        val view = views(root).firstOrNull { it is TextView && shown(it) && it.text.toString() == label }
        checkNotNull(view) { "no \"$label\" in:\n${text(root)}" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun click(activity: Activity, label: String) = click(activity.window.decorView, label)

    protected fun dialogView(): View = checkNotNull(ShadowDialog.getLatestDialog()) { "no dialog" }.window!!.decorView

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
