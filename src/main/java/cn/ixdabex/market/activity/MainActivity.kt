/*
 * Shows the mall page in a WebView and offers every page request to a JDCache loader first. The
 * page is not loaded in onCreate; it waits for the LOCAL_INIT_FINISH event, whose data selects the
 * loader, so the loader is in place before the first request. Other events reach the page through
 * callH5 as JSON that holds envType and data. The WebView follows the activity's lifecycle, and
 * the loader is released in onDestroy.
 */
package cn.ixdabex.market.activity

import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import cn.ixdabex.market.base.BaseActivity
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.databinding.ActivityMainBinding
import cn.ixdabex.market.util.JsonUtil
import cn.ixdabex.market.util.ProceedHelper
import cn.ixdabex.market.vm.NormalViewModel
import cn.ixdabex.market.vm.UpdateViewModel
import com.jd.jdcache.JDCache
import com.jd.jdcache.JDCacheLoader
import com.just.agentweb.WebViewClient

/**
 * 首页：离线包中的H5商城
 */
class MainActivity : BaseActivity<UpdateViewModel, ActivityMainBinding>() {

    /**
     * Null until LOCAL_INIT_FINISH, so until then every request goes to the WebView's default
     * handling.
     */
    private var jdCacheLoader: JDCacheLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding.webView.setWebViewClient(object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The offline package answers first; null lets the WebView load the request itself.
                val response = request?.let { jdCacheLoader?.onRequest(it) }
                return response ?: super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                NormalViewModel.sslUpload(error?.url)
                ProceedHelper.proceed(handler)
            }
        })
        // The splash opens over this screen and brings it back to the front when it is done.
        startActivity(Intent(this, SplashActivity::class.java))
        // Runs on every creation of the screen; the CHECK_UPDATE event calls the same check with
        // true.
        mViewModel.checkUpdate()
    }

    override fun bindEventBus(): Boolean {
        return true
    }

    override fun onEventComing(message: String, data: Any?) {
        super.onEventComing(message, data)
        when (message) {
            "LOCAL_INIT_FINISH" -> {
                // as? gives null when the event data is not a string; the loader is set before
                // loadUrl so the page's first requests can already be served from it.
                jdCacheLoader = JDCache.getLoader(data as? String)
                mBinding.webView.loadUrl(UserData.mainUrl)
            }
            "CHECK_UPDATE" -> mViewModel.checkUpdate(true)
            "SPLASH_CLICK" -> callH5("SPLASH_CLICK", data)
            "ON_WX_TINY_RESULT" -> callH5("wxPay", data)
            "ON_SCAN_RESULT" -> callH5("scanCode", data)
        }
    }

    private fun callH5(envType: String, data: Any?) {
        // For example, callH5("scanCode", "abc") sends the map envType=scanCode, data=abc as JSON,
        // and linkedMapOf puts envType first.
        mBinding.webView.callH5(JsonUtil.jsonToString(linkedMapOf("envType" to envType, "data" to data)))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The page's file chooser waits for this result.
        mBinding.webView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        mBinding.webView.resume()
    }

    override fun onPause() {
        mBinding.webView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The loader is released before the WebView is destroyed, and then the base class
        // finishes.
        jdCacheLoader?.destroy()
        mBinding.webView.destroy()
        super.onDestroy()
    }
}
