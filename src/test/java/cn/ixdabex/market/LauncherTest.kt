package cn.ixdabex.market

import android.content.Intent
import cn.ixdabex.market.activity.MainActivity
import cn.ixdabex.market.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherStartsMainWithSplashOverIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val next: Intent = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component?.className)
    }
}
