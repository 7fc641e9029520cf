/*
 * Tests the screens beside the main page, each started as its own activity or on top of
 * mainScreen. Web screens are driven by calling the WebView's client callbacks through
 * Robolectric's shadow, and dialogs are found through AppHost and read as on-screen texts. The
 * update tests shape the offer only through the version.json they serve and the package manager's
 * state, so each writes that file before the main screen starts.
 */
package cn.ixdabex.market

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.lifecycle.ViewModelProvider
import cn.ixdabex.market.activity.WebViewActivity
import cn.ixdabex.market.vm.UpdateViewModel
import cn.ixdabex.market.widget.DividerTextView
import cn.ixdabex.market.widget.dialog.ConfirmDialog
import cn.ixdabex.market.widget.dialog.MyProgressDialog
import cn.ixdabex.market.widget.dialog.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

class ScreensTest : AppTest() {

    /**
     * Starts WebViewActivity with the url extra that it loads.
     */
    private fun webViewActivity(url: String) =
        AppHost.launch(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", url))

    /**
     * Returns the activity's answer for a navigation: true means the activity took the link
     * itself, false lets the WebView load it.
     */
    private fun open(activity: WebViewActivity, url: String): Boolean {
        val view = webView(activity.mBinding.webView)
        return shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url))
    }

    @Test
    fun webViewActivityShowsThePageWithItsTitle() {
        val activity = webViewActivity("https://m.shop.example/goods.html")
        val view = webView(activity.mBinding.webView)
        assertEquals("https://m.shop.example/goods.html", shadowOf(view).lastLoadedUrl)
        shadowOf(view).webChromeClient.onReceivedTitle(view, "商品详情")
        assertEquals("商品详情", activity.mBinding.tvTitle.text.toString())
        // An ordinary https page stays in the WebView.
        assertFalse(open(activity, "https://m.shop.example/next.html"))
        activity.mBinding.webView.loadDataWithBaseURL("https://m.shop.example/", "<p>商品</p>", "text/html", "utf-8", null)
        assertEquals("https://m.shop.example/", shadowOf(view).lastLoadDataWithBaseURL.baseUrl)
        activity.mBinding.btnBack.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewActivityHandsPaymentLinksToTheirApps() {
        val alipay = webViewActivity("https://pay.shop.example/")
        // A payment scheme link is taken over; with no app to open it, a toast asks the user to
        // install one and the screen closes.
        assertTrue(open(alipay, "alipays://platformapi/startapp?appId=1"))
        AppHost.settle(100)
        assertEquals("请先安装支付宝", toast)
        assertTrue(alipay.isFinishing)

        // Once com.tencent.mm is installed, the weixin link starts an outside activity with the
        // link as its data.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val wechat = webViewActivity("https://pay.shop.example/")
        assertTrue(open(wechat, "weixin://dl/business/?t=abc"))
        AppHost.settle(100)
        assertEquals("weixin://dl/business/?t=abc", AppHost.otherStarts.last().dataString)
        assertEquals(WebViewActivity.RESULT_ALIPAY, shadowOf(wechat).resultCode)
        assertFalse(wechat.isFinishing)
        // The screen stays open while the other app runs and finishes only once it is stopped.
        AppHost.controllers.last().pause().stop()
        assertTrue(wechat.isFinishing)
    }

    /**
     * Update dialogs are looked for on the first activity, the main screen, since the splash is
     * launched above it.
     */
    private fun updateDialog() = AppHost.dialogs(AppHost.controllers.first().get()).filterIsInstance<UpdateDialog>()

    /**
     * The update dialog once the check has been answered.
     */
    private fun offeredUpdate(): UpdateDialog {
        settleUntil { updateDialog().isNotEmpty() }
        return updateDialog().single()
    }

    /**
     * Only lowestVersion varies between tests. {server} points downloadUrl at the backend's
     * market.apk. In the raw string the content holds a backslash pair before n, which JSON reads
     * as a literal backslash and n, and the dialog shows that as a line break.
     */
    private fun version(lowest: Int) = backendFile("version.json",
        """{"version":26030600,"lowestVersion":$lowest,"versionName":"1.1.0","content":"修复问题\\n提升体验","downloadUrl":"{server}market.apk"}""")

    @Test
    fun updateIsOfferedOnceADayUnlessForcedOrAskedFor() {
        version(26030500)
        val main = mainScreen()
        val dialog = offeredUpdate()
        // Texts in view order: version name, content, then cancel and confirm.
        assertEquals(listOf("1.1.0", "修复问题\n提升体验", "取消", "立即更新"), AppHost.texts(dialog.dialog?.window))
        dialog.dismiss()
        // A plain check right after dismissing offers nothing, since today's offer was already
        // made, while checkUpdate(true) asks regardless.
        ViewModelProvider(main)[UpdateViewModel::class.java].checkUpdate()
        AppHost.settle(500)
        assertTrue(updateDialog().isEmpty())
        ViewModelProvider(main)[UpdateViewModel::class.java].checkUpdate(true)
        settleUntil { updateDialog().isNotEmpty() }
        // One dialog, not one per check.
        assertEquals(1, updateDialog().size)

        AppHost.reset()
        // Raising lowestVersion by one is the only change, and it makes the offer forced: no
        // cancel button and not cancelable.
        version(26030501)
        mainScreen()
        val forced = offeredUpdate()
        assertEquals(View.GONE, forced.dialog!!.findViewById<View>(R.id.btnCancel).visibility)
        assertFalse(forced.isCancelable)
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstaller() {
        version(26030500)
        backendFile("files/market.apk", "APK".repeat(5000))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        mainScreen()
        offeredUpdate()
        // The dialog that the system restores downloads too.
        AppHost.controllers.first().recreate()
        offeredUpdate().dialog!!.findViewById<View>(R.id.btnConfirm).performClick()
        settleUntil { AppHost.otherStarts.isNotEmpty() }
        val install = AppHost.otherStarts.single()
        // The installer gets the APK through the app's FileProvider authority, saved as
        // filesDir/update.apk, and the dialog closes once the installer starts.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://cn.ixdabex.market.fileProvider/files/update.apk", install.dataString)
        assertEquals("APK".repeat(5000), File(app.filesDir, "update.apk").readText())
        assertTrue(updateDialog().isEmpty())
    }

    @Test
    fun failedUpdateDownloadOffersToRetry() {
        // No market.apk is served in this test, so the download fails.
        version(26030500)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        mainScreen()
        val dialog = offeredUpdate().dialog!!
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        settleUntil { toast != null }
        assertEquals("下载失败", toast)
        // After the failure, the dialog's last text becomes the redownload prompt and cancel shows
        // again.
        assertEquals(app.getString(R.string.net_error_redownload), AppHost.texts(dialog.window).last())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnCancel).visibility)
    }

    @Test
    fun googleChannelUpdatesInTheBrowser() {
        version(26030500)
        // CHANNEL set to google makes confirm open downloadUrl with a view intent instead of
        // downloading.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("CHANNEL", "google")
        mainScreen()
        offeredUpdate().dialog!!.findViewById<View>(R.id.btnConfirm).performClick()
        AppHost.settle(100)
        assertEquals(Intent.ACTION_VIEW, AppHost.otherStarts.single().action)
        assertEquals("${backend.baseUrl}market.apk", AppHost.otherStarts.single().dataString)
    }

    @Test
    fun confirmDialogHidesWhatIsEmpty() {
        val main = mainScreen()
        var confirmed = 0
        // The listener runs once per confirm click.
        ConfirmDialog(title = "提示", content = "确认删除？", confirmListener = { confirmed++ }).show(main.supportFragmentManager)
        AppHost.settle(100)
        var dialog = AppHost.dialogs(main).filterIsInstance<ConfirmDialog>().single()
        dialog.dialog!!.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(1, confirmed)

        dialog.dismiss()
        // With no title and isShowCancel false, only the content and confirm show, and the divider
        // is hidden.
        ConfirmDialog(content = "已完成", isShowCancel = false).show(main.supportFragmentManager)
        AppHost.settle(100)
        dialog = AppHost.dialogs(main).filterIsInstance<ConfirmDialog>().single()
        val view = dialog.dialog!!
        assertEquals(listOf("已完成", "确定"), AppHost.texts(view.window))
        assertEquals(View.GONE, view.findViewById<View>(R.id.vDivider).visibility)
        view.findViewById<View>(R.id.btnConfirm).performClick()
        AppHost.settle(100)
        assertTrue(AppHost.dialogs(main).none { it is ConfirmDialog })

        // A dialog that the system restored still closes.
        ConfirmDialog(content = "确认删除？").show(main.supportFragmentManager)
        AppHost.settle(100)
        // Recreating the activity restores the dialog through the fragment manager, and cancel on
        // the restored copy must still dismiss it.
        val restored = AppHost.controllers.first().recreate().get()
        AppHost.settle(100)
        AppHost.dialogs(restored).filterIsInstance<ConfirmDialog>().single().dialog!!.findViewById<View>(R.id.btnCancel).performClick()
        AppHost.settle(100)
        assertTrue(AppHost.dialogs(restored).none { it is ConfirmDialog })
    }

    @Test
    fun progressShowsAndGoes() {
        val main = mainScreen()
        main.showProgress()
        AppHost.settle(100)
        val progress = AppHost.dialogs(main).filterIsInstance<MyProgressDialog>().single()
        assertTrue(progress.dialog!!.isShowing)
        main.dismissProgress()
        AppHost.settle(100)
        assertTrue(AppHost.dialogs(main).none { it is MyProgressDialog })
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels that can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dividerIsDrawnBetweenTheStyledPaddings() {
        // dtv_pad_left 10px and dtv_pad_right 20px inset the divider from both ends of the 100 px
        // view.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dtv_pad_left, "10px").addAttribute(R.attr.dtv_pad_right, "20px").build()
        val view = DividerTextView(app, attrs)
        view.layout(0, 0, 100, 40)
        val bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The most opaque row at x 50 is the divider, and it must lie in the bottom two rows of
        // the 40 px view.
        val row = (0 until 40).maxBy { y -> Color.alpha(bitmap.getPixel(50, y)) }
        assertTrue(row >= 38)
        assertTrue(Color.alpha(bitmap.getPixel(50, row)) > 0)
        // x 5 falls inside the 10 px left inset and x 85 beyond 100 - 20 = 80, so both stay clear.
        assertEquals(0, Color.alpha(bitmap.getPixel(5, row)))
        assertEquals(0, Color.alpha(bitmap.getPixel(85, row)))
    }
}
