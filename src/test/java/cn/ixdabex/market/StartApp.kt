/*
 * Runs one whole start and prints what ends up on screen, so the result is read by hand rather
 * than asserted.
 */
package cn.ixdabex.market

import cn.ixdabex.market.activity.MainActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as its host runs it (not a test: surefire's names leave it out). The backend
 * stand-in serves the sample data; the launcher activity starts and the start settles. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Resets the host afterwards so its activities and state do not carry into a later run in the
     * same JVM.
     */
    @After
    fun tearDown() = AppHost.reset()

    @Test
    fun start() {
        AppHost.launch(MainActivity::class.java)
        // A long settle so that timed work such as the splash countdown has run before the screen
        // is read.
        AppHost.settle(6000)
        val activity = AppHost.foreground
        println("== backend: ${AppHost.backend.baseUrl}")
        println("== foreground activity: ${activity?.javaClass?.simpleName}")
        AppHost.dialogs(activity).forEach {
            println("== dialog: ${it.javaClass.simpleName}: ${AppHost.texts(it.dialog?.window)}")
        }
        println("== texts on screen: ${AppHost.texts(activity?.window)}")
    }
}
