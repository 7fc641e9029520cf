/*
 * Each test opens the main screen, posts JSON as the page would and settles the app. It then
 * checks the appToH5 replies, the backend's files and log, toasts, dialogs and the intents sent to
 * other apps. Permissions are answered by hand, and PictureSelector and the WebView's file chooser
 * are driven by calling their callbacks instead of showing their screens.
 */
package cn.ixdabex.market

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import cn.ixdabex.market.activity.MainActivity
import cn.ixdabex.market.activity.ScanQrActivity
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.model.UploadResultModel
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.vm.UploadViewModel
import cn.ixdabex.market.widget.dialog.ConfirmDialog
import cn.ixdabex.market.widget.dialog.PermissionTipDialog
import cn.ixdabex.market.widget.web.MyWebView
import com.fasterxml.jackson.databind.ObjectMapper
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The page's jobs, each asked for the way the page asks: postAppMessage.handleMessage(json).
 */
class BridgeTest : AppTest() {

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Answers the system's permission request that the app made last.
     */
    private fun answerPermissions(main: MainActivity, granted: Boolean) {
        // Replays the code and permissions of Robolectric's last recorded request, so MainActivity
        // routes the answer to the request that is waiting.
        val request = shadowOf(main).lastRequestedPermission
        // Granting in the shadow first keeps later permission checks in line with the answer.
        if (granted) grant(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result; for example, two permissions denied
        // give DENIED, DENIED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        AppHost.settle(200)
    }

    /**
     * Reads only the newest ConfirmDialog, since earlier ones may still sit in the fragment
     * manager.
     */
    private fun confirmTexts(main: MainActivity) = AppHost.texts(AppHost.dialogs(main).filterIsInstance<ConfirmDialog>().last().dialog?.window)

    @Test
    fun uploadImageSendsPickedFilesToOssAndTheirUrlsToThePage() {
        grant(Manifest.permission.READ_MEDIA_IMAGES)
        val main = mainScreen()
        // maxNum and limitSize reach the selector config, where limitSize 500 is taken as
        // megabytes: 500 * 1024 * 1024 bytes.
        postFromPage(main, """{"envType":"uploadImage","businessType":"goods","uniStr":"u1","maxNum":2,"limitSize":500}""")
        val config = SelectorProviders.getInstance().selectorConfig
        assertEquals(2, config.maxSelectNum)
        assertEquals(500 * 1024 * 1024L, config.selectMaxFileSize)
        val picked = listOf("first", "second").map { text ->
            val file = File(app.cacheDir, "$text.png").apply { writeText(text) }
            LocalMedia.generateLocalMedia(file.absolutePath, "image/png")
        }
        // Calling the result listener acts as the user picking both files.
        config.onResultCallListener.onResult(ArrayList(picked))
        settleUntil { lastToPage(main)?.contains("urls") == true }
        // The page receives appToH5('…') with JSON inside; stripping the wrapper leaves the reply
        // object.
        val reply = ObjectMapper().readTree(lastToPage(main)!!.removePrefix("appToH5('").removeSuffix("')"))
        assertEquals("uploadImage", reply["envType"].asText())
        assertEquals("u1", reply["uniStr"].asText())
        // Each URL's path maps to a file under the backend's oss directory; a URL with path
        // /dir/a.png is read from oss/dir/a.png and must hold the picked file's text.
        val stored = reply["urls"].map { File(backend.dataDir, "oss/" + Uri.parse(it.asText()).path!!.removePrefix("/")).readText() }
        assertEquals(listOf("first", "second"), stored)

        // Without STS credentials nothing is uploaded.
        postFromPage(main, """{"envType":"uploadImage","uniStr":"u2"}""")
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(ArrayList(picked.take(1)))
        settleUntil { toast == "上传失败" }
        assertEquals("上传失败", toast)

        // Videos are asked for as videos.
        postFromPage(main, """{"envType":"uploadVideo","businessType":"goods"}""")
        // The test only checks which permission is asked for; the request stays unanswered.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // A file that fails ends its batch, which fails once.
        var fails = 0
        // gone.png is never written, so its upload fails.
        val missing = LocalMedia.generateLocalMedia(File(app.cacheDir, "gone.png").path, "image/png")
        // isCompleted shows the batch ends instead of hanging after the failure, and fails counts
        // onUploadFail calls, which must be exactly one.
        val batch = CoroutineUtil.runMain {
            UploadViewModel.batchUploadOss("goods", picked + missing, object : UploadViewModel.UploadListener {
                override fun onProgress(progress: Float) {}
                override fun onUploadSuccess(results: MutableList<UploadResultModel>) {}
                override fun onUploadFail() { fails++ }
            })
        }
        settleUntil { batch.isCompleted }
        assertTrue(batch.isCompleted)
        assertEquals(1, fails)
    }

    @Test
    fun scanCodeAsksForTheCamera() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"scanCode"}""")
        // The app's own explanation dialog appears before the system prompt, and it is gone once
        // the camera is granted.
        assertTrue(AppHost.dialogs(main).any { it is PermissionTipDialog })
        answerPermissions(main, granted = true)
        assertTrue(AppHost.foreground is ScanQrActivity)
        assertTrue(AppHost.dialogs(main).none { it is PermissionTipDialog })

        // A fresh launch with the camera denied tests the refusal from a clean back stack.
        AppHost.reset()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val again = mainScreen()
        postFromPage(again, """{"envType":"scanCode"}""")
        answerPermissions(again, granted = false)
        assertEquals("请授予相机权限后重试", toast)
        assertTrue(AppHost.foreground !is ScanQrActivity)
    }

    @Test
    fun checkUpdateFromThePageRunsTheManualCheck() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"checkUpdate"}""")
        settleUntil { toast != null }
        assertEquals("当前版本已是最新版本", toast)
    }

    @Test
    fun exportFileDownloadsIntoTheAppsExternalFiles() {
        backendFile("files/report.csv", "a,b\n1,2\n")
        val main = mainScreen()
        // Files under files/ in the backend's data are served at baseUrl plus the rest of the
        // name, so files/report.csv is reached as report.csv.
        postFromPage(main, """{"envType":"exportFile","url":"${backend.baseUrl}report.csv"}""")
        assertEquals(listOf("请授予存储权限", "取消", "确定"), confirmTexts(main))

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        postFromPage(main, """{"envType":"exportFile","url":"${backend.baseUrl}report.csv"}""")
        val saved = File(app.getExternalFilesDir(null), "report.csv")
        // A finished save is shown as a ConfirmDialog with the full path and a single button.
        settleUntil { confirmTexts(main).first().startsWith("已保存至") }
        assertEquals("a,b\n1,2\n", saved.readText())
        assertEquals(listOf("已保存至：“${saved.path}”", "确定"), confirmTexts(main))

        // A file the backend lacks ends in a toast, not a dialog.
        postFromPage(main, """{"envType":"exportFile","url":"${backend.baseUrl}missing.csv"}""")
        settleUntil { toast == "下载失败" }
        assertEquals("下载失败", toast)
    }

    @Test
    fun changeAppLangIsKeptAcrossARestart() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"changeAppLang","lang":"ru"}""")
        // Re-initializing MMKV reads storage again, so the language must have been written
        // through, not only held in memory.
        MMKV.initialize(app)
        assertEquals("ru", UserData.language)
    }

    @Test
    fun callAppAndOpenNewPageHandTheLinkToOtherApps() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"callApp","phone":"10086"}""")
        // Both starts target other apps, so AppHost records them in otherStarts instead of
        // building them.
        val dial = AppHost.otherStarts.last()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        postFromPage(main, """{"envType":"openNewPage","url":"https://m.shop.example/help"}""")
        val view = AppHost.otherStarts.last()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://m.shop.example/help", view.dataString)
    }

    @Test
    fun saveToAlbumDownloadsTheImageIntoTheAlbum() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"saveToAlbum","url":"${backend.baseUrl}splash.png"}""")
        settleUntil { toast != null }
        assertEquals("已保存到相册", toast)
    }

    @Test
    fun sendUserInfoReportsTheDevice() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"sendUserInfo","id":"u-7"}""")
        // The backend writes one log line per tracking report: tracking followed by the JSON body.
        settleUntil { backend.log.length() > 0 }
        assertEquals("u-7", UserData.userId)
        val body = ObjectMapper().readTree(backend.log.readLines().single().removePrefix("tracking "))
        assertEquals("u-7", body["userId"].asText())
        assertEquals(26030500, body["appVerCode"].asInt())
        assertNotNull(body["logtime"])
        assertNotNull(body["wapProxy"])
    }

    @Test
    fun openPaymentWithoutThePaymentAppAsksToInstallIt() {
        val main = mainScreen()
        // Neither payment app is installed at first, so each type gets its own install toast.
        postFromPage(main, """{"envType":"openPayment","type":"wechat","appPayRequest":{"id":1}}""")
        assertEquals("请安装微信", toast)
        postFromPage(main, """{"envType":"openPayment","type":"alipay","appPayRequest":{"id":1}}""")
        assertEquals("请安装支付宝", toast)
        // With the app there, nothing is paid and nothing is said.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        // Clears the earlier toast so that assertNull proves no new one appeared for the installed
        // package.
        ShadowToast.reset()
        postFromPage(main, """{"envType":"openPayment","type":"wechat","appPayRequest":{"id":1}}""")
        assertNull(toast)
    }

    @Test
    fun unknownEnvTypeIsSentBack() {
        val main = mainScreen()
        postFromPage(main, """{"envType":"dance","url":"x"}""")
        // The parsed message comes back under data with envType unKnownEventType. Null fields are
        // left out, while businessType and id appear as empty strings from their defaults.
        assertEquals("appToH5('{\"envType\":\"unKnownEventType\",\"data\":{\"envType\":\"dance\",\"businessType\":\"\",\"url\":\"x\",\"id\":\"\"}}')", lastToPage(main))
    }

    /**
     * Builds FileChooserParams by hand with one accept type and calls onShowFileChooser as the
     * WebView would, passing the page's ValueCallback.
     */
    private fun openChooser(view: MyWebView, accept: String, onChosen: (Array<Uri>?) -> Unit) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        shadowOf(webView(view)).webChromeClient.onShowFileChooser(webView(view), ValueCallback { onChosen(it) }, params)
    }

    @Test
    fun fileChooserTakesAVideoOrPicksAnImage() {
        val main = mainScreen()
        // Without the permissions the page is answered with no file.
        for (accept in listOf("video/*", "image/*")) {
            // Starts as an empty array, so assertNull proves the callback ran and received null.
            var answer: Array<Uri>? = arrayOf()
            openChooser(main.mBinding.webView, accept) { answer = it }
            answerPermissions(main, granted = false)
            assertNull(answer)
        }

        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val chosen = mutableListOf<String>()
        openChooser(main.mBinding.webView, "video/*") { chosen.addAll(it!!.map(Uri::toString)) }
        // With both permissions granted, a video request goes straight to the capture intent.
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.intent.action)
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/video/5")))
        assertEquals(listOf("content://media/video/5"), chosen)

        // An image comes from the gallery or from the camera, whose photo the FileProvider shares.
        openChooser(main.mBinding.webView, "image/*") { chosen.addAll(it!!.map(Uri::toString)) }
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null)
        // chosen[1] follows the video URI; a chooser result with no data means the camera photo,
        // returned as a pictures URI with a JPEG_ name.
        assertTrue(chosen[1], chosen[1].startsWith("content://cn.ixdabex.market.fileProvider/pictures/JPEG_"))
        // A camera may answer with an empty intent.
        openChooser(main.mBinding.webView, "image/*") { chosen.addAll(it!!.map(Uri::toString)) }
        // An Intent without data is handled like a null one.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(chosen[2], chosen[2].startsWith("content://cn.ixdabex.market.fileProvider/pictures/JPEG_"))
    }
}
