/*
 * Shared by all test classes in one JVM. backend starts lazily on the first launch, copies the
 * sample data into a temporary directory and points UserData.apiUrl at itself. Activities the app
 * starts are only queued by Robolectric until settle calls startPending, so tests see them only
 * after settling. controllers is the back stack in start order; foreground, dialogs and texts read
 * it, and reset empties it.
 */
package cn.ixdabex.market

import android.app.Activity
import android.view.Window
import android.widget.TextView
import androidx.core.view.allViews
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import cn.ixdabex.market.activity.MainActivity
import cn.ixdabex.market.backend.Backend
import cn.ixdabex.market.constant.UserData
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays Android's part for the app under Robolectric: starts the activities the app starts (a
 * singleTask MainActivity is brought back to the front, finishing what is above it), and runs the
 * main looper while the app's background work goes on. The backend stand-in serves one JVM.
 */
object AppHost {
    val backend: Backend by lazy {
        val dir = Files.createTempDirectory("backend").toFile()
        File("stubs/backend/sample").copyRecursively(dir)
        Backend(dir).start().also { UserData.apiUrl = it.baseUrl }
    }

    /**
     * Start order matters: the last entry is the top of the stack, as startPending and foreground
     * assume.
     */
    val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * What the app asked other apps to show.
     */
    val otherStarts = mutableListOf<android.content.Intent>()

    fun <T : Activity> launch(clazz: Class<T>, intent: android.content.Intent? = null): T {
        // Touching backend first ensures the API URL points at it before any activity starts.
        backend
        val controller = Robolectric.buildActivity(clazz, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /**
     * Runs the main looper and the activities started meanwhile for about ms of app time.
     */
    fun settle(ms: Long = 1000) {
        var left = ms
        do {
            // The real sleep lets background threads progress while virtual time moves in steps of
            // at most 100 ms. settle(250) runs three rounds of 100, 100 and 50, and settle(0) runs
            // one round without advancing time.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            startPending()
            val step = minOf(left, 100)
            if (step > 0) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        ShadowLooper.idleMainLooper()
    }

    private fun startPending() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric hands back the most recent start first.
        val started = generateSequence { app.nextStartedActivity }.toList().asReversed()
        for (intent in started) {
            // Other apps' and libraries' screens are left to the tests.
            val name = intent.component?.className?.takeIf { it.startsWith("cn.ixdabex.market.") }
            if (name == null) {
                otherStarts.add(intent)
                continue
            }
            val clazz = Class.forName(name).asSubclass(Activity::class.java)
            // Only an instance that is not finishing counts, so a closed MainActivity is started
            // afresh.
            val running = controllers.lastOrNull { it.get().javaClass == clazz && !it.get().isFinishing }
            if (clazz == MainActivity::class.java && running != null) {
                controllers.drop(controllers.indexOf(running) + 1).forEach { it.get().finish() }
                running.newIntent(intent).resume()
            } else {
                controllers.add(Robolectric.buildActivity(clazz, intent).setup())
            }
        }
    }

    /**
     * The live activity started last.
     */
    val foreground: Activity?
        get() = controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

    fun dialogs(activity: Activity? = foreground): List<DialogFragment> =
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>() ?: emptyList()

    /**
     * The texts shown in a dialog's or an activity's window.
     */
    fun texts(window: Window?): List<String> =
        window?.decorView?.allViews?.filterIsInstance<TextView>()?.filter { it.isShown }?.map { it.text.toString() }?.filter { it.isNotEmpty() }?.toList() ?: emptyList()

    /**
     * Destroys every activity, so that none stays subscribed to EventBus after its test.
     */
    fun reset() {
        controllers.asReversed().forEach { c ->
            if (!c.get().isDestroyed) listOf({ c.pause() }, { c.stop() }, { c.destroy() }).forEach { runCatching(it) }
        }
        controllers.clear()
        otherStarts.clear()
        ShadowLooper.idleMainLooper()
    }
}
