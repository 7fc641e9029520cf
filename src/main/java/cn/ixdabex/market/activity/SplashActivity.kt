/*
 * Runs the launch screen. Once the privacy terms have been accepted (the acceptance is stored in
 * MMKV), it requests splash data from the view model. It also copies the bundled offline web
 * package into JDCache storage when the package's version text has changed, and starts a JDCache
 * loader for the main URL. Leaving for MainActivity is handled by goMainJob, one coroutine job
 * shared by two paths. The splash-image countdown replaces any pending job, while the cache map's
 * load callback starts a 4-second fallback only when no job exists yet. Skip taps, image clicks
 * and onDestroy cancel that job.
 */
package cn.ixdabex.market.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import cn.ixdabex.market.GlideApp
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.base.BaseActivity
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.databinding.ActivitySplashBinding
import cn.ixdabex.market.model.EventBusMessage
import cn.ixdabex.market.model.ROUTER_TYPE
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.FileUtil
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.ViewUtil
import cn.ixdabex.market.util.eventbus.EventBus
import cn.ixdabex.market.vm.SplashViewModel
import cn.ixdabex.market.widget.dialog.ProtocolDialog
import com.jd.jdcache.JDCache
import com.jd.jdcache.JDCacheLoader
import com.jd.jdcache.match.base.JDCacheResourceMatcher
import com.jd.jdcache.match.impl.MapResourceMatcher
import com.jd.jdcache.service.base.FileState
import com.jd.jdcache.service.base.JDCacheFileRepoDelegate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 闪屏界面
 */
class SplashActivity : BaseActivity<SplashViewModel, ActivitySplashBinding>(), View.OnClickListener {

    /**
     * Key of the JDCache loader, sent with the LOCAL_INIT_FINISH event; set before the loader's
     * init and again from createJDCacheLoader's return value.
     */
    private var loadKey: String? = null
    /**
     * The pending navigation coroutine; null until the splash countdown or the cache fallback
     * timer starts, and assigned only on the main thread.
     */
    private var goMainJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val privacyPolicy = MMKVUtil.getBool("PRIVACY_POLICY")
        mBinding.tvSkip.setOnClickListener(this)
        // Without stored consent, all resource loading waits for the dialog's accept callback.
        if (!privacyPolicy) showDialog() else initLocalResource()
    }

    override fun onEventComing(msg: String, data: Any?) {
        super.onEventComing(msg, data)
        // SPLASH_CLICK is posted by the splash image for non-URL routes; since bindEventBus
        // returns true, this screen also handles it by stopping its timer and closing.
        if (msg == "SPLASH_CLICK") {
            goMainJob?.cancel()
            finish()
        }
    }

    override fun onStatusBarHeight(height: Int) {
        super.onStatusBarHeight(height)
        val layoutParams = mBinding.tvSkip.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // Places the skip button below the status bar, e.g. 16dp at density 3 gives 48px, plus
            // a 72px bar, for a 120px top margin.
            layoutParams.topMargin = ViewUtil.dp2px(mContext, 16) + height
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        mViewModel.splashList.observe(this, {
            // Only the first entry is used; an empty list or empty image URL leaves any fallback
            // timer in charge.
            if (it != null && it.isNotEmpty()) {
                val model = it[0]
                val imgUrl = model.imgUrl
                if (imgUrl != null && imgUrl.isNotEmpty()) {
                    // Cancels a fallback timer that already started, so the image countdown alone
                    // decides when to leave.
                    goMainJob?.cancel()
                    goMainJob = CoroutineUtil.runMain {
                        delay(1000)
                        // Using the current drawable as placeholder keeps the default image
                        // visible while the remote one loads.
                        GlideApp.with(mContext).load(model.imgUrl).placeholder(mBinding.ivSplash.drawable).into(mBinding.ivSplash)
                        if (model.routerType != ROUTER_TYPE.NONE) {
                            mBinding.ivSplash.setOnClickListener {
                                if (model.routerType == ROUTER_TYPE.URL) {
                                    val routerUrl = model.routerUrl
                                    if (routerUrl != null) {
                                        goMain()
                                        // MainActivity is started first so the web page opens on
                                        // top of it.
                                        WebViewActivity.loadUrl(mContext, routerUrl)
                                    }
                                }else{
                                    EventBus.post("SPLASH_CLICK", model)
                                }
                            }
                        }
                        // With showDuration 3 the button shows 跳过 3, 2, 1 for a second each, so
                        // navigation happens about 4 seconds after the data arrives; a value of 0
                        // or below skips the countdown.
                        var time = model.showDuration
                        mBinding.tvSkip.visibility = View.VISIBLE
                        while (time > 0) {
                            mBinding.tvSkip.text = "跳过 $time"
                            delay(1000)
                            time--
                        }
                        // goMain cancels this very job, but no suspension follows, so
                        // startActivity still runs.
                        goMain()
                    }
                }
            }
        })
    }

    /**
     * Starts MainActivity without finishing this screen; cancelling first stops a timer from
     * starting it a second time after a skip tap or image click.
     */
    private fun goMain() {
        goMainJob?.cancel()
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun showDialog() {
        val dialog = ProtocolDialog {
            //设置有条款
            MMKVUtil.putData("PRIVACY_POLICY", true)
            // Third-party setup here runs only after consent is given in the dialog.
            MyApplication.app.initThirdPart()
            initLocalResource()
        }
        dialog.show(supportFragmentManager)
    }

    private fun initLocalResource() {
        // The splash request runs alongside the offline-package work on the IO coroutine.
        mViewModel.getSplash()
        CoroutineUtil.runIO {
            val saveVersion = MMKVUtil.getString("SAVE_VERSION")
            val newVersion = FileUtil.readTextFromAssets(
                mContext,
                "chinamarket${File.separator}cma_h5_version.txt"
            )
            // The offline package is copied from assets only when the bundled version text differs
            // from the stored one, as on first launch; a failed copy is tried again next time.
            if (saveVersion != newVersion) {
                //版本不相等预加载离线包，成功后保存新版本
                if (doPreDownload("chinamarket", "chinamarket")) {
                    MMKVUtil.putData("SAVE_VERSION", newVersion)
                }
            }
            loadKey = createJDCacheLoader(UserData.mainUrl)
        }
    }

    private suspend fun doPreDownload(
        assetFile: String,
        destFileDir: String
    ): Boolean {
        val jdCacheFileRepoDelegate =
            JDCache.getService(JDCacheFileRepoDelegate::class.java)
        // Clearing the destination first keeps files from an older package out of the new copy.
        jdCacheFileRepoDelegate?.deleteRelativeFile(destFileDir)
        val fileState = jdCacheFileRepoDelegate?.saveFileFromAsset(assetFile, destFileDir)

        // A missing file service yields a null state, which counts as a failure like any state
        // other than Complete.
        if (fileState !is FileState.Complete) {
            ToastUtil.showToast("初始化失败")
        }
        return fileState is FileState.Complete
    }

    private fun createJDCacheLoader(url: String): String {
        val matcherList = createJDCacheMatcherList()
        for (jdCacheResourceMatcher in matcherList) {
            // Only map matchers get the listener; their finished map load is what signals that
            // local resources are ready.
            if (jdCacheResourceMatcher is MapResourceMatcher) {
                jdCacheResourceMatcher.setOnMapLoadListener(object :
                    MapResourceMatcher.OnMapLoadListener {
                    override fun onMapLoadFinish() {
                        CoroutineUtil.runIO {
                            //通知本地服务初始化完成
                            EventBus.post(EventBusMessage("LOCAL_INIT_FINISH", loadKey))
                            // The fallback timer starts only if no splash-image job exists;
                            // otherwise that job handles navigation. Checked on the main thread,
                            // where the splash-image job is set.
                            withContext(Dispatchers.Main) {
                                if (goMainJob == null) {
                                    goMainJob = CoroutineUtil.runMain {
                                        delay(4000)
                                        goMain()
                                    }
                                }
                            }
                        }
                    }
                })
            }

        }
        val jdCacheLoader = JDCacheLoader(url, matcherList = matcherList)
        // Known before init, whose map may finish loading before it returns.
        loadKey = jdCacheLoader.key
        jdCacheLoader.setPreloadHtml(false)
        //开启loader，开始匹配缓存
        jdCacheLoader.init()
        return jdCacheLoader.key
    }

    private fun createJDCacheMatcherList(): List<JDCacheResourceMatcher> {
        return JDCache.createDefaultResourceMatcherList()
    }

    override fun onClick(v: View?) {
        if (v == mBinding.tvSkip) {
            // A skip tap leaves immediately, during the countdown or before it.
            goMain()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps a countdown or fallback timer from starting MainActivity after this screen is
        // destroyed.
        goMainJob?.cancel()
    }

    override fun bindEventBus(): Boolean {
        return true
    }
}
