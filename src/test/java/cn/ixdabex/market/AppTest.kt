/*
 * Before each test, HttpUtil's client is routed to the backend and the backend's data is reset;
 * after each test, AppHost.reset tears down the activities. Helpers reach MainActivity's page
 * through the shadow WebView: postFromPage calls the JavaScript interface directly, and lastToPage
 * reads the last script evaluated. settle and settleUntil advance the app between steps.
 */
package cn.ixdabex.market

import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import cn.ixdabex.market.activity.MainActivity
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.http.HttpUtil
import cn.ixdabex.market.widget.web.AndroidInterface
import cn.ixdabex.market.widget.web.MyWebView
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Each test starts a new app process under Robolectric; the backend stand-in answers the API.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MyApplication
        get() = MyApplication.app

    val backend
        get() = AppHost.backend

    @Before
    fun pointAtBackend() {
        // routed lives in the companion, so the client is rebuilt once per loaded class instead of
        // per test; each rebuild would add one more interceptor.
        if (!routed) {
            routed = true
            // The SSL report goes to a fixed tracking host: it is pointed at the backend too.
            val local = backend.baseUrl.toHttpUrl()
            // newBuilder keeps the existing client's settings and only adds the interceptor.
            HttpUtil.okHttpClient = HttpUtil.okHttpClient.newBuilder().addInterceptor { chain ->
                val url = chain.request().url
                // A request to tracking.example keeps its path but moves to http at the backend's
                // host and port; requests to every other host pass unchanged.
                val to = if (url.host == "tracking.example") url.newBuilder().scheme("http").host(local.host).port(local.port).build() else url
                chain.proceed(chain.request().newBuilder().url(to).build())
            }.build()
        }
        // Each test gets the sample data afresh, and FileProvider's roots for its own files dir.
        backend.dataDir.deleteRecursively()
        File("stubs/backend/sample").copyRecursively(backend.dataDir)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = AppHost.reset()

    /**
     * The main screen after consent, with the offline page loaded.
     */
    fun mainScreen(): MainActivity {
        // Records consent and runs initThirdPart before launching, as after consent; the 500 ms
        // settle lets the offline page load.
        MMKVUtil.putData("PRIVACY_POLICY", true)
        app.initThirdPart()
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.settle(500)
        return main
    }

    fun webView(view: MyWebView): WebView = view.getAgentWeb().webCreator.webView

    fun pageOf(main: MainActivity) = shadowOf(webView(main.mBinding.webView))

    /**
     * What the page last got from the app through appToH5.
     */
    fun lastToPage(main: MainActivity): String? = pageOf(main).lastEvaluatedJavascript

    fun postFromPage(main: MainActivity, json: String, settleMs: Long = 300) {
        (pageOf(main).getJavascriptInterface("postAppMessage") as AndroidInterface).handleMessage(json)
        AppHost.settle(settleMs)
    }

    fun settleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Ends when done holds or after timeoutMs of wall-clock time, without failing; callers
        // assert afterwards.
        while (!done() && System.currentTimeMillis() < end) AppHost.settle(100)
    }

    fun request(url: String, accept: String = "*/*") = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to accept)
    }

    val toast: String?
        get() = ShadowToast.getTextOfLatestToast()

    /**
     * Creates parent directories, so nested names such as files/report.csv work.
     */
    fun backendFile(name: String, text: String) = File(backend.dataDir, name).apply { parentFile?.mkdirs() }.writeText(text)

    companion object {
        private var routed = false
    }
}
