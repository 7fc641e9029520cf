/*
 * Sets up process-wide state when the app starts. It stores the instance in app for code that has
 * no Context, initializes MMKV and registers ActivityLifeCallBack. The debug tools and JDCache
 * start here only once the PRIVACY_POLICY flag is set, or later through initThirdPart.
 */
package cn.ixdabex.market

import android.app.Application
import android.webkit.WebSettings
import cn.ixdabex.market.util.ActivityLifeCallBack
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.dokit.DokitUtil
import cn.ixdabex.market.util.hybird.MyHybirdMatcher
import cn.ixdabex.market.util.hybird.MyHybridParamsProvider
import com.jd.jdcache.JDCache
import com.tencent.mmkv.MMKV

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(ActivityLifeCallBack)
        // Third-party setup waits for consent to the privacy policy; SplashActivity calls
        // initThirdPart once the user agrees.
        if (MMKVUtil.getBool("PRIVACY_POLICY")) {
            initThirdPart()
        }
    }

    fun initThirdPart() {
        DokitUtil.initDokit(this)
        JDCache.init(this)
        JDCache.setParamsProvider(MyHybridParamsProvider())
        JDCache.registerDefaultResourceMatcher(MyHybirdMatcher::class.java)
    }

    companion object {
        /**
         * Set at the start of onCreate; reading it earlier throws, and userAgent depends on it.
         */
        lateinit var app: MyApplication

        /**
         * Not cached: each read asks WebSettings again, using the stored application.
         */
        val userAgent: String
            get() = WebSettings.getDefaultUserAgent(app)
    }
}
