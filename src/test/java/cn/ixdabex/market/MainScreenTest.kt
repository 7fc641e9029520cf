/*
 * Drives MainActivity and the screens around it through the AppHost helpers. Each test waits with
 * settle or settleUntil and then checks one of two things: which activity is in front, or the last
 * script sent to the page, read through lastToPage. Backend files are written with backendFile
 * before a screen starts, so they shape what that start fetches. Some state outlives a start, such
 * as MMKV keys and files under filesDir. It is changed by hand between AppHost.reset and the next
 * mainScreen call, so the order of those steps matters.
 */
package cn.ixdabex.market

import android.hardware.Camera
import android.net.http.SslError
import android.webkit.SslErrorHandler
import cn.ixdabex.market.activity.MainActivity
import cn.ixdabex.market.activity.ScanQrActivity
import cn.ixdabex.market.activity.SplashActivity
import cn.ixdabex.market.activity.WebViewActivity
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.fragment.ScanQrFragment
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.widget.dialog.ProtocolDialog
import cn.ixdabex.market.wxapi.WXEntryActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Permission

class MainScreenTest : AppTest() {

    @Test
    fun launcherOpensSplashOverMain() {
        // The launcher is MainActivity, yet SplashActivity is in front after 200 ms, so the main
        // screen opens the splash over itself.
        AppHost.launch(MainActivity::class.java)
        AppHost.settle(200)
        assertTrue(AppHost.foreground is SplashActivity)
    }

    @Test
    fun firstStartAgreeStoresConsentAndLoadsTheOfflinePage() {
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.settle(300)
        // On a first start the consent dialog is the only dialog; single() fails the test if there
        // are none or several.
        val dialog = AppHost.dialogs().single() as ProtocolDialog
        dialog.dialog!!.findViewById<android.view.View>(R.id.btnAgree).performClick()
        // The page loads only after consent, so a loaded URL is the sign that the agree path has
        // finished.
        settleUntil { pageOf(main).lastLoadedUrl != null }
        assertTrue(MMKVUtil.getBool("PRIVACY_POLICY"))
        assertEquals(UserData.mainUrl, pageOf(main).lastLoadedUrl)
        // Agreeing also unpacks the offline package under filesDir/jdcache, with
        // chinamarket/index.html as its entry file.
        assertTrue(app.filesDir.resolve("jdcache/chinamarket/index.html").isFile)
        // The page's own request is answered from the offline package.
        val response = shouldIntercept(main, UserData.mainUrl)
        // Scripts sent to the page call appToH5, so the served file must define it.
        assertTrue(response!!.data.reader().readText().contains("appToH5"))

        // A copy that fails is tried again at the next start.
        AppHost.reset()
        // With SAVE_VERSION cleared, the next start does not treat the package as already copied.
        MMKVUtil.putData("SAVE_VERSION", null)
        // A plain file sits where the jdcache directory belongs, so the copy cannot write and the
        // start shows its failure toast.
        val repo = app.filesDir.resolve("jdcache").apply { deleteRecursively(); writeText("") }
        mainScreen()
        settleUntil { toast != null }
        assertEquals("初始化失败", toast)
        AppHost.reset()
        // Once the blocking file is gone, the next start copies again, so the failed attempt left
        // nothing that stops a retry.
        repo.delete()
        mainScreen()
        settleUntil { repo.resolve("chinamarket/index.html").isFile }
        assertTrue(repo.resolve("chinamarket/index.html").isFile)
    }

    @Test
    fun firstStartDisagreeExitsTheApp() {
        AppHost.launch(MainActivity::class.java)
        AppHost.settle(300)
        // A real exit would end the JVM, so the security manager turns it into this known
        // exception; the identity check below proves it came from checkExit.
        val exit = SecurityException("exit")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission is allowed, so the code under test and the later reset of the
            // manager keep working.
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw exit
        })
        try {
            AppHost.dialogs().single().dialog!!.findViewById<android.view.View>(R.id.btnDisagree).performClick()
            // Reached only if the click returned normally, meaning no exit was tried.
            throw AssertionError("the app did not exit")
        } catch (e: SecurityException) {
            assertTrue(e === exit)
        } finally {
            // The manager is cleared even when an assertion fails, or every later exit in this JVM
            // would throw.
            System.setSecurityManager(null)
        }
        // Before exiting, every launched activity is finished and consent stays unstored.
        assertTrue(AppHost.controllers.all { it.get().isFinishing })
        assertTrue(!MMKVUtil.getBool("PRIVACY_POLICY"))
    }

    /**
     * Calls the page's WebViewClient the way the WebView would for a resource, with a request
     * marked text/html.
     */
    private fun shouldIntercept(main: MainActivity, url: String) = pageOf(main).webViewClient.shouldInterceptRequest(
        webView(main.mBinding.webView), request(url, "text/html"))

    @Test
    fun splashCountsDownThenShowsMain() {
        // {server} is served as the backend's base URL; showDuration 2 is the number the skip
        // label counts down from.
        backendFile("splash.json", """[{"imgUrl":"{server}splash.png","routerType":0,"bindId":"1","showDuration":2}]""")
        val main = mainScreen()
        val splash = AppHost.foreground as SplashActivity
        // The label is set only once the splash data arrives, so the test waits for its prefix
        // before reading the count.
        settleUntil { splash.mBinding.tvSkip.text.startsWith("跳过 ") }
        assertEquals("跳过 2", splash.mBinding.tvSkip.text.toString())
        // 3500 ms covers the two-second countdown with margin, after which the splash has finished
        // and the main screen is back in front.
        AppHost.settle(3500)
        assertTrue(AppHost.foreground === main)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashSkipShowsMain() {
        val main = mainScreen()
        val splash = AppHost.foreground as SplashActivity
        // Skip ends the splash without waiting for the countdown.
        splash.mBinding.tvSkip.performClick()
        AppHost.settle(100)
        assertTrue(AppHost.foreground === main)
    }

    @Test
    fun splashTapRoutes() {
        // routerType 1 opens routerUrl in WebViewActivity, passed as its url extra.
        backendFile("splash.json", """[{"imgUrl":"{server}splash.png","routerType":1,"routerUrl":"https://m.shop.example/goods.html","bindId":"7","showDuration":3}]""")
        mainScreen()
        var splash = AppHost.foreground as SplashActivity
        settleUntil { splash.mBinding.tvSkip.text.startsWith("跳过 ") }
        splash.mBinding.ivSplash.performClick()
        AppHost.settle(200)
        val web = AppHost.foreground as WebViewActivity
        assertEquals("https://m.shop.example/goods.html", web.intent.getStringExtra("url"))

        AppHost.reset()
        // routerType 2 instead sends the tap to the page as a SPLASH_CLICK event that carries
        // bindId.
        backendFile("splash.json", """[{"imgUrl":"{server}splash.png","routerType":2,"bindId":"8","showDuration":3}]""")
        // Clearing the cached splash list makes this start show the new entry rather than the one
        // cached by the first run.
        MMKVUtil.putData("SPLASH_IMGzh", null)
        val main = mainScreen()
        splash = AppHost.foreground as SplashActivity
        settleUntil { splash.mBinding.tvSkip.text.startsWith("跳过 ") }
        splash.mBinding.ivSplash.performClick()
        AppHost.settle(200)
        assertTrue(splash.isFinishing)
        assertTrue(lastToPage(main)!!.contains("\"envType\":\"SPLASH_CLICK\""))
        assertTrue(lastToPage(main)!!.contains("\"bindId\":\"8\""))
    }

    @Test
    fun wxMiniProgramResultReachesThePage() {
        val main = mainScreen()
        // The entry activity is built apart from AppHost, as the platform would start it when the
        // mini program returns.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(WXLaunchMiniProgram.Resp().apply { extMsg = "paid:42" })
        AppHost.settle(100)
        assertTrue(entry.isFinishing)
        // extMsg becomes the data of a wxPay event, passed as JSON inside a single-quoted appToH5
        // call.
        assertEquals("appToH5('{\"envType\":\"wxPay\",\"data\":\"paid:42\"}')", lastToPage(main))
    }

    @Test
    fun scannedQrCodeReachesThePage() {
        val main = mainScreen()
        AppHost.launch(ScanQrActivity::class.java)
        // A recreated scan screen keeps one scanner.
        val scan = AppHost.controllers.last().recreate().get() as ScanQrActivity
        val fragment = scan.supportFragmentManager.fragments.filterIsInstance<ScanQrFragment>().single()
        // The camera field is private, so it is read by reflection; the name must match the field
        // in ScanQrFragment.
        val camera = ScanQrFragment::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(fragment) as Camera
        // A 200 by 200 preview makes the frames below read as 200x200 images.
        camera.parameters = camera.parameters.apply { setPreviewSize(200, 200) }
        // 200 * 300 bytes equals 200 * 200 * 3 / 2, the NV21 size of one 200x200 frame; a uniform
        // frame holds no code, so the screen stays open.
        shadowOf(camera).invokePreviewCallback(ByteArray(200 * 300) { 16 })
        assertTrue(!scan.isFinishing)
        // A frame that holds the encoded URL is read, the screen finishes, and the text reaches
        // the page as a scanCode event.
        shadowOf(camera).invokePreviewCallback(nv21("https://m.shop.example/goods/9", 200))
        AppHost.settle(100)
        assertTrue(scan.isFinishing)
        assertEquals("appToH5('{\"envType\":\"scanCode\",\"data\":\"https://m.shop.example/goods/9\"}')", lastToPage(main))
    }

    /**
     * Builds an NV21 frame from a QR matrix. The first size*size bytes are luma, with i % size as
     * x and i / size as y, set to 16 for a dark module and 235 for a light one. The rest is chroma
     * at the neutral 128. For size 200 that is 60000 bytes, 40000 of them luma.
     */
    private fun nv21(text: String, size: Int): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        return ByteArray(size * size * 3 / 2) { i ->
            if (i < size * size) (if (matrix[i % size, i / size]) 16 else 235).toByte() else 128.toByte()
        }
    }

    @Test
    fun sslErrorIsReportedAndCancelled() {
        val main = mainScreen()
        var cancelled = false
        // Only cancel is overridden, and the flag records that the client rejected the error
        // rather than proceeding.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The certificate is null; the test checks only the URL that gets reported.
        val error = SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://m.shop.example/a.js")
        pageOf(main).webViewClient.onReceivedSslError(webView(main.mBinding.webView), handler, error)
        // The report reaches the backend later, so the test waits for its log to gain a line.
        settleUntil { backend.log.length() > 0 }
        assertTrue(cancelled)
        // The report's log line is "ssl " followed by the requested URL, whose sslUrl query is
        // read.
        val reported = backend.log.readLines().single { it.startsWith("ssl ") }.removePrefix("ssl ").toHttpUrl()
        // The reported sslUrl must begin with the failing URL plus a slash; what follows the slash
        // is not fixed by this test.
        assertTrue(reported.queryParameter("sslUrl")!!.startsWith("https://m.shop.example/a.js/"))
    }
}
