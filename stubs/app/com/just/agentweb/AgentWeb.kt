// Stand-in for AgentWeb (com.just.agentweb), a WebView wrapper that no registry serves: only what
// this app calls, written from its callers. It puts a real android.webkit.WebView in the parent.
package com.just.agentweb

import android.app.Activity
import android.content.res.ColorStateList
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

open class WebViewClient : android.webkit.WebViewClient()

/**
 * Moves the indicator, if there is one, with the page's progress.
 */
open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var indicator: ProgressBar? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        indicator?.let {
            it.progress = newProgress
            it.visibility = if (newProgress in 1..99) ProgressBar.VISIBLE else ProgressBar.GONE
        }
    }
}

class AgentWeb private constructor(webView: WebView) {
    class AgentWebSettings(val webSettings: WebSettings)
    class WebCreator(val webView: WebView)

    class JsInterfaceHolder(private val webView: WebView) {
        fun addJavaObject(name: String, obj: Any): JsInterfaceHolder {
            webView.addJavascriptInterface(obj, name)
            return this
        }
    }

    class UrlLoader(private val webView: WebView) {
        fun loadUrl(url: String?) {
            if (url != null) webView.loadUrl(url)
        }

        fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            webView.loadDataWithBaseURL(baseUrl, data ?: "", mimeType, encoding, historyUrl)
        }
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()
        fun onDestroy() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    class JsAccessEntrace(private val webView: WebView) {
        /**
         * Evaluates method('arg1','arg2') in the page, each argument as a JS string literal.
         */
        fun quickCallJs(method: String, vararg params: String) {
            val args = params.joinToString(",") { "'" + escape(it) + "'" }
            webView.evaluateJavascript("$method($args)", null)
        }

        private fun escape(s: String) = s.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }

    val agentWebSettings = AgentWebSettings(webView.settings)
    val webCreator = WebCreator(webView)
    val jsInterfaceHolder = JsInterfaceHolder(webView)
    val urlLoader = UrlLoader(webView)
    val webLifeCycle = WebLifeCycle(webView)
    val jsAccessEntrace = JsAccessEntrace(webView)

    class AgentBuilder internal constructor(private val activity: Activity?) {
        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams): IndicatorBuilder {
            return IndicatorBuilder(activity, parent, layoutParams)
        }
    }

    class IndicatorBuilder internal constructor(
        private val activity: Activity?,
        private val parent: ViewGroup,
        private val layoutParams: ViewGroup.LayoutParams
    ) {
        /**
         * A thin line along the top, in color, that follows the page's progress.
         */
        fun useDefaultIndicator(color: Int): CommonBuilder = CommonBuilder(activity, parent, layoutParams, color)

        fun closeIndicator(): CommonBuilder = CommonBuilder(activity, parent, layoutParams, null)
    }

    class CommonBuilder internal constructor(
        private val activity: Activity?,
        private val parent: ViewGroup,
        private val layoutParams: ViewGroup.LayoutParams,
        private val indicatorColor: Int?
    ) {
        private var webViewClient: android.webkit.WebViewClient? = null
        private var webChromeClient: WebChromeClient? = null

        fun setWebViewClient(client: WebViewClient): CommonBuilder {
            webViewClient = client
            return this
        }

        fun setWebChromeClient(client: WebChromeClient): CommonBuilder {
            webChromeClient = client
            return this
        }

        fun createAgentWeb(): PreAgentWeb {
            // The WebView keeps the platform's default settings, so JavaScript stays off until a
            // caller turns it on through agentWebSettings, whereas the library's default settings
            // turn it on.
            val webView = WebView(activity ?: parent.context)
            parent.addView(webView, layoutParams)
            val chromeClient = webChromeClient ?: WebChromeClient()
            if (indicatorColor != null) {
                val indicator = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                indicator.progressTintList = ColorStateList.valueOf(indicatorColor)
                indicator.max = 100
                indicator.visibility = ProgressBar.GONE
                val height = (2 * parent.resources.displayMetrics.density).toInt()
                parent.addView(indicator, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
                chromeClient.indicator = indicator
            }
            webViewClient?.let { webView.webViewClient = it }
            webView.webChromeClient = chromeClient
            return PreAgentWeb(AgentWeb(webView))
        }
    }

    class PreAgentWeb internal constructor(private val agentWeb: AgentWeb) {
        fun get(): AgentWeb = agentWeb
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity?): AgentBuilder = AgentBuilder(activity)
    }
}
