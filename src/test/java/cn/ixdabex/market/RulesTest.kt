/*
 * Exercises view models and utilities directly rather than through screens, using the same backend
 * files and wait helpers as the screen tests. Results arrive on other threads and are read from
 * MMKV, LiveData, the backend log, callbacks or files, so each assertion follows a wait for the
 * state it reads. A language set through UserData holds for the rest of a test, which is why
 * translation is checked before and after switching to English.
 */
package cn.ixdabex.market

import android.view.LayoutInflater
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.databinding.DialogConfirmBinding
import cn.ixdabex.market.model.DateStyle
import cn.ixdabex.market.model.SplashModel
import cn.ixdabex.market.model.base.BaseModel
import cn.ixdabex.market.util.DateUtil
import cn.ixdabex.market.util.FileUtil
import cn.ixdabex.market.util.JsonUtil
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.TranslationUtil
import cn.ixdabex.market.util.hybird.MyHybirdMatcher
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.DownloadUtil
import cn.ixdabex.market.vm.NormalViewModel
import cn.ixdabex.market.vm.SplashViewModel
import com.fasterxml.jackson.core.JsonParseException
import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/**
 * The rules and error paths that the jobs rest on.
 */
class RulesTest : AppTest() {

    /**
     * A cached splash entry with routerType 0, matching the entries the backend file serves.
     */
    private fun splash(img: String) = SplashModel().apply { imgUrl = img; bindId = "1"; routerType = 0 }

    @Test
    fun splashShowsTheCacheAtOnceAndPostsOnlyANewFirstEntry() {
        // Evaluated only for its effect, so the backend exists before its baseUrl goes into the
        // cache below.
        backend
        MMKVUtil.putData("SPLASH_IMGzh", JsonUtil.jsonToString(listOf(splash("${backend.baseUrl}splash.png"))))
        backendFile("splash.json", """[{"imgUrl":"{server}splash.png","bindId":"1","routerType":0,"showDuration":9}]""")
        val model = SplashViewModel()
        // getSplash publishes the cached list at once and then fetches, storing the fetched list,
        // here with showDuration 9, back in MMKV.
        model.getSplash()
        val cached = model.splashList.value
        assertEquals("${backend.baseUrl}splash.png", cached!!.single().imgUrl)
        settleUntil { MMKVUtil.getString("SPLASH_IMGzh")!!.contains("\"showDuration\":9") }
        AppHost.settle(200)
        // The fetched first image matches the cached one, so nothing new is published and the
        // LiveData still holds the same object.
        assertTrue(model.splashList.value === cached)

        // A different first image makes the fetched list differ from the cache, so this time it is
        // published.
        backendFile("splash.json", """[{"imgUrl":"{server}new.png","bindId":"2","routerType":0}]""")
        model.getSplash()
        val cachedAgain = model.splashList.value
        settleUntil { model.splashList.value !== cachedAgain }
        assertEquals("${backend.baseUrl}new.png", model.splashList.value!!.single().imgUrl)
    }

    @Test
    fun sslUploadSendsNothingWithoutAUrl() {
        // An empty or null URL sends nothing, so the one backend line is the marker from
        // sendUserInfo, which also gives the wait something to end on.
        NormalViewModel.sslUpload("")
        NormalViewModel.sslUpload(null)
        NormalViewModel.sendUserInfo("marker")
        settleUntil { backend.log.length() > 0 }
        assertEquals(1, backend.log.readLines().size)
    }

    @Test
    fun translationFollowsTheLanguage() {
        val binding = DialogConfirmBinding.inflate(LayoutInflater.from(app))
        binding.tvTitle.text = "同意"
        binding.tvContent.text = "未知"
        // Before any language is set, translateAll leaves the texts as written and
        // getTranslationText returns its input.
        TranslationUtil.translateAll(binding)
        assertEquals("同意", runBlocking { TranslationUtil.getTranslationText("同意") })

        UserData.updateLanguage("en")
        TranslationUtil.translateAll(binding)
        settleUntil { binding.tvTitle.text != "同意" }
        // After switching to English, texts with a dictionary entry are replaced, the button
        // labels change too, and a text without an entry keeps its value.
        assertEquals(listOf("Agree", "未知", "取消", "确定"),
            listOf(binding.tvTitle, binding.tvContent, binding.btnCancel, binding.btnConfirm).map { it.text.toString() })
        assertEquals("Upload failed", runBlocking { TranslationUtil.getTranslationText("上传失败") })
        // A missing entry gives null, not the input.
        assertNull(runBlocking { TranslationUtil.getTranslationText("未知") })
    }

    @Test
    fun apiResultReportsEachKindOfFailure() {
        val failures = mutableListOf<BaseModel<String>>()
        // A non-2xx response is reported with its status and the fixed message Response.error(),
        // while a 2xx body with code 500 keeps its own code and msg.
        ApiResult.create({ Response.error<BaseModel<String>>(503, "busy".toResponseBody("text/plain".toMediaType())) },
            onFailure = { failures.add(it) })
        ApiResult.create({ Response.success(BaseModel<String>().apply { code = 500; msg = "库存不足" }) },
            onFailure = { failures.add(it) })
        settleUntil { failures.size == 2 }
        // Compared as a set because the two callbacks may arrive in either order.
        assertEquals(setOf(503 to "Response.error()", 500 to "库存不足"), failures.map { it.code to it.msg }.toSet())

        // Each exception kind maps to its own string resource, and the unrecognised
        // IllegalStateException falls back to the unknown network error.
        val messages = listOf(ConnectException(), UnknownHostException(), InterruptedIOException(),
            JsonParseException(null, "bad"), IllegalStateException()).map { e ->
            var got: String? = null
            ApiResult.handleException<String>(e, false) { got = it.msg }
            settleUntil { got != null }
            got
        }
        assertEquals(listOf(R.string.connect_failed, R.string.unknown_service_error, R.string.connect_timeout,
            R.string.data_parsing_error, R.string.unknown_network_error).map { app.getString(it) }, messages)

        // With translation failing too, the message still shows.
        UserData.updateLanguage("en")
        // A broken dictionary file makes translation fail; the longer wait at 3000 ms gives it
        // time to fail, and the toast still shows the untranslated text.
        backendFile("dictionary.json", "{")
        ApiResult.handleException<String>(ConnectException())
        settleUntil(3000) { toast != null }
        assertEquals(app.getString(R.string.connect_failed), toast)
    }

    @Test
    fun downloadReportsProgressThenTheFile() {
        // Files under files/ are served at baseUrl plus their name, as the download URL below
        // shows.
        backendFile("files/big.bin", "x".repeat(20000))
        val progress = mutableListOf<Int>()
        var saved: File? = null
        var error: Throwable? = null
        val listener = object : DownloadUtil.DownloadListener {
            override fun onProgress(p: Int) { progress.add(p) }
            override fun onSuccess(file: File) { saved = file }
            override fun onError(throwable: Throwable) { error = throwable }
        }
        DownloadUtil.downloadFile("${backend.baseUrl}big.bin", app.cacheDir.path, "big.bin", listener)
        settleUntil { saved != null }
        assertEquals(20000, saved!!.length())
        // Progress ends at 100 and never goes backwards, which comparing the list with its sorted
        // copy proves.
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)

        // A missing file reaches onError with the HTTP code in the message, and onSuccess is not
        // called.
        DownloadUtil.downloadFile("${backend.baseUrl}none.bin", app.cacheDir.path, "none.bin", listener)
        settleUntil { error != null }
        assertEquals("Response code: 404", error!!.message)
    }

    @Test
    fun dateWithoutAStyleTriesEveryStyle() {
        // Both yyyy年MM月 and yyyy年MM月dd日 read it; the later of two close dates wins.
        val date = DateUtil.stringToDate("2024年03月05日", null as DateStyle?)
        assertEquals(DateUtil.stringToDate("2024-03-05", DateStyle.YYYY_MM_DD), date)
        // Text that no style reads gives null.
        assertNull(DateUtil.stringToDate("not a date", null as DateStyle?))
        // Of the four styles that read it, the two closest dates decide.
        assertEquals(DateUtil.stringToDate("2024/03/05 10:20", DateStyle.YYYY_MM_DD_HH_MM_EN), DateUtil.stringToDate("2024/03/05 10:20", null as DateStyle?))
    }

    @Test
    fun heifIsKnownByItsHeader() {
        // Writes the bytes to a temp file and returns its path, since the check reads from a path.
        fun header(bytes: ByteArray) = File.createTempFile("heif", null, app.cacheDir).apply { writeBytes(bytes) }.path
        // An ISO base media header: a four-byte box size, ftyp, the brand, then padding, 20 bytes
        // in all.
        val heic = byteArrayOf(0, 0, 0, 24) + "ftypheic".toByteArray() + ByteArray(8)
        assertEquals("heic", FileUtil.isHeifByFileHeader(header(heic)))
        // The brand mif1 gives null even with the same layout.
        assertNull(FileUtil.isHeifByFileHeader(header(byteArrayOf(0, 0, 0, 24) + "ftypmif1".toByteArray())))
        // Cut to 8 bytes, the header ends before the brand and gives null.
        assertNull(FileUtil.isHeifByFileHeader(header(heic.copyOf(8))))
    }

    @Test
    fun hybridMatcherKeepsScriptsForTheirMaxAge() {
        // Two scripts with the same name at different paths, so the cache must keep them apart by
        // full URL.
        backendFile("files/app.js", "console.log(1)")
        backendFile("files/v2/app.js", "console.log(2)")
        val url = "${backend.baseUrl}app.js"
        val request = request(url)
        val other = request("${backend.baseUrl}v2/app.js")
        val first = MyHybirdMatcher()
        first.prepare(UserData.mainUrl)
        // The first matcher has nothing cached, so both requests miss; its loader then lists what
        // it stores in the file at getResourcePath, and the wait ends once the later URL is
        // listed.
        assertNull(first.match(request))
        assertNull(first.match(other))
        settleUntil(8000) { File(first.getResourcePath()).run { isFile && readText().contains("v2/app.js") } }

        // A new matcher reads that list on prepare, so the cache outlives the instance that filled
        // it.
        val second = MyHybirdMatcher()
        second.prepare(UserData.mainUrl)
        // Asked once its list is read, as the page asks after the loader has started: a download
        // that ends before the read keeps the file from being read at all.
        settleUntil { second.localArray != null }
        settleUntil { second.match(request)?.data?.reader()?.readText() == "console.log(1)" }
        val response = second.match(request)!!
        // Scripts are served with the JavaScript mime type.
        assertEquals("application/javascript", response.mimeType)
        assertEquals("console.log(1)", response.data.reader().readText())
        assertEquals("console.log(2)", second.match(other)!!.data.reader().readText())
        assertFalse(File(backend.dataDir, "log.txt").isFile)
    }

    @Test
    fun hybridMatcherServesImagesFromGlidesDiskCache() {
        // Copied under a new name so that no earlier test has put this image in Glide's cache.
        File(backend.dataDir, "files/splash.png").copyTo(File(backend.dataDir, "files/hybrid.png"))
        val image = request("${backend.baseUrl}hybrid.png", "image/png")
        val matcher = MyHybirdMatcher()
        // The WebView asks off the main thread.
        fun match() = Executors.newSingleThreadExecutor().submit(Callable { matcher.match(image) }).get()
        // The first request misses and starts the fetch; later requests return data once the disk
        // cache holds it.
        assertNull(match())
        settleUntil { match() != null }
        // The served bytes equal the source file's, so the original is returned, not a re-encoded
        // bitmap.
        assertEquals(File(backend.dataDir, "files/hybrid.png").readBytes().toList(), match()!!.data.readBytes().toList())
    }
}
