/*
 * Hosts a web page whose address comes from the "url" extra, shows the page title reported by
 * MyWebView in the header, and intercepts navigation to Alipay and WeChat payment links. For a
 * payment link it first checks that the matching app is installed, and otherwise shows a toast and
 * closes. When the app is installed it sets a result code and raises isStartPay, so that onStop
 * closes the page once the user has moved to the payment app. Callers start it through the
 * companion loadUrl.
 */
package cn.ixdabex.market.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cn.ixdabex.market.base.BaseNoVmActivity
import cn.ixdabex.market.databinding.ActivityWebViewBinding
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.widget.web.MyWebView
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.WebViewClient

class WebViewActivity : BaseNoVmActivity<ActivityWebViewBinding>(), View.OnClickListener {

    /**
     * Raised when a hand-off to a payment app begins; onStop reads it to close this page once it
     * is no longer visible.
     */
    private var isStartPay = false

    /**
     * Returns false so the base onCreate skips its transparent-bar setup, after applying a fitted,
     * coloured status bar here instead.
     */
    override fun autoImmerse(): Boolean {
        // 不自动初始化
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(statusBarColor)
                .statusBarDarkFont(true)
                .init()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the activity was started without the extra.
        val url = intent.getStringExtra("url")
        mBinding.btnBack.setOnClickListener(this)
        mBinding.webView.setOnEventListener(object : MyWebView.OnEventListener {
            override fun onTitle(title: String?) {
                mBinding.tvTitle.text = title
            }
        })
        mBinding.webView.setWebViewClient(object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // If request is null, the safe call gives the text "null", which matches neither
                // payment link and so goes to the default handling.
                val url = request?.url.toString()
                // An Alipay link is not opened by hand here. Once the flag and result are set, the
                // request still falls through to the default handling.
                if (url.contains("alipays://platformapi/startapp")) {
                    // 检查支付宝是否安装
                    if (!checkIfAlipayIsInstalled()) {
                        ToastUtil.showToast("请先安装支付宝")
                        // Closing right after the toast means a missing app ends the whole page
                        // rather than leaving it on the payment step.
                        finish()
                        return true
                    }
                    isStartPay = true
                    setResult(RESULT_ALIPAY)
                } else if (url.contains("weixin://dl/business")) {
                    if (!checkIfWechatIsInstalled()) {
                        ToastUtil.showToast("请先安装微信")
                        finish()
                        return true
                    }
                    // 获取URL并在新的Activity中打开
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 设置为新任务
                    startActivity(intent)
                    isStartPay = true
                    setResult(RESULT_ALIPAY)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        })
        mBinding.webView.loadUrl(url)
    }

    override fun onStop() {
        super.onStop()
        // When the page is already finishing, for example after the back button, it is not
        // finished a second time.
        if (!isFinishing && isStartPay) {
            // 已跳转支付时，页面不可见后关闭
            finish()
        }
    }

   private fun checkIfWechatIsInstalled():Boolean{
       try {
           // getPackageInfo throws NameNotFoundException for a package that is not installed, and
           // that exception becomes false.
           packageManager.getPackageInfo("com.tencent.mm",PackageManager.GET_ACTIVITIES)
           return true
       } catch (e: PackageManager.NameNotFoundException) {
           return false
       }
   }
    private fun checkIfAlipayIsInstalled() :Boolean{
        try {
            // Same check as for WeChat, applied to the Alipay package.
            packageManager.getPackageInfo("com.eg.android.AlipayGphone",PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is also passed to the web view after the default handling.
        mBinding.webView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        if (v == mBinding.btnBack) {
            finish()
        }
    }

    companion object {
        const val RESULT_ALIPAY = 1001

        const val RESULT_WECHAT = 1002

        /**
         * No new-task flag is added, so context should be an Activity.
         */
        fun loadUrl(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
