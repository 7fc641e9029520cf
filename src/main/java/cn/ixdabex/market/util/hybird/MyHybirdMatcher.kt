/*
 * Lets a WebView load images and JS/CSS files from local caches, and fills those caches in the
 * background when a request misses. Images are looked up in Glide's disk cache; on a miss, Glide
 * is asked to download the image and the WebView loads it itself this time. For JS/CSS, prepare
 * loads an index of cached files into localArray, then builds localFileMap from it, and match
 * serves an entry whose stored expiry is still ahead. Otherwise match downloads the file, appends
 * an index entry and schedules a delayed rewrite of resource.json. Download callbacks and the save
 * job share localArray, saveTime and saveJob under the matcher's lock.
 */
package cn.ixdabex.market.util.hybird

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import cn.ixdabex.market.GlideApp
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.http.DownloadUtil
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fasterxml.jackson.databind.ObjectMapper
import com.jd.jdcache.entity.JDCacheLocalResp
import com.jd.jdcache.entity.createResponse
import com.jd.jdcache.entity.jsonArrayParse
import com.jd.jdcache.match.base.JDCacheResourceMatcher
import com.jd.jdcache.util.CancellableJob
import com.jd.jdcache.util.ICancellable
import com.jd.jdcache.util.UrlHelper.urlToKey
import com.jd.jdcache.util.getString
import com.jd.jdcache.util.useful
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.Headers
import java.io.File
import java.io.FileWriter
import java.security.MessageDigest
import java.util.UUID

class MyHybirdMatcher : JDCacheResourceMatcher() {
    override val name: String
        get() = "MyHybirdMatcher"

    /**
     * This directory holds both the downloaded JS/CSS files and resource.json.
     */
    private fun getCachePath(): String {
        return MyApplication.app.cacheDir.absolutePath + File.separator + MyHybridParamsProvider.CUSTOM_CHINA_MARKET_DIR
    }

    fun getResourcePath(): String {
        return getCachePath() + File.separator + "resource.json"
    }

    /**
     * The index is loaded on an IO coroutine, so a match that runs before it finishes sees a null
     * localFileMap and downloads instead.
     */
    override fun prepare(url: String) {
        super.prepare(url)
        readResMapFromJsonFile(getResourcePath())
    }

    /**
     * Entries are lowercase; the URL extension is lowercased before it is compared.
     */
    private val IMAGE_EXTENSIONS =
        setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    /**
     * A null result means the request is not intercepted and the WebView fetches it normally.
     */
    override fun match(request: WebResourceRequest): WebResourceResponse? {
        if (isImageRequest(request)){

            val imgUrl = request.url.toString()

            // This blocks the calling thread until Glide finishes its cache lookup.
            val glideCache = getGlideCachePath(MyApplication.app, imgUrl)

            if (glideCache == null) {
                // 如果没有缓存，下载图片
                GlideApp.with(MyApplication.app)
                    .downloadOnly()
                    .load(imgUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)

                   .submit()

                // 本次请求不拦截，交由 WebView 自行加载
                return null
            }else{
                return createResponse("image/*",null,request.requestHeaders, glideCache.absolutePath)
            }
        }

        if (request.url.toString().endsWith(".js") || request.url.toString()
                .endsWith(".css")
        ) {

            // The map is null until prepare has finished building it, or when the index is empty;
            // in both cases localResp is null.
            val localResp = localFileMap?.get(request.url.urlToKey())
            // An entry with no stored expiry gives 0, so it counts as expired and is downloaded
            // again.
            val expireTime = localResp?.header?.get(MyHybridParamsProvider.MAX_AGE)?.toLong() ?: 0L

            if (expireTime > System.currentTimeMillis()) {
                // If the entry is still fresh but no response can be built, match falls through to
                // return null and starts no download.
                val response = localResp?.createResponse(getCachePath())
                if (response != null) {
                    return response.createResponse()
                }
            } else {
                // The file is named after the URL's hash and its last path segment, so URLs that end
                // in the same file name keep their own cache files.
                DownloadUtil.downloadFile(request.url.toString(),getCachePath(),"${UUID.nameUUIDFromBytes(request.url.toString().toByteArray())}_" + getFileNameFromUrl(request.url.toString()),object:DownloadUtil.HeaderDownloadListener{
                    override fun onProgress(progress: Int) {
                        println("Download progress: $progress%")
                    }

                    // Left empty; index entries are recorded only in the overload that also
                    // receives the headers.
                    override fun onSuccess(file: File) {
                    }

                    // One download at a time changes the list and the save job.
                    override fun onSuccess(file: File, header: Headers): Unit = synchronized(this@MyHybirdMatcher) {
                        println("File downloaded successfully: ${file.absolutePath}")
                        // 处理响应头
                        val cacheControl = header["cache-control"]
                        cacheControl?.let{
                            if(it.startsWith("max-age=")){
                                val head = mutableMapOf<String,String>()
                                val maxAge = it.replace("max-age=", "").substringBefore(",").trim().toLong()
                                // Stored as an absolute expiry in epoch milliseconds:
                                // "max-age=600" gives now + 600000. Only a value that starts with
                                // max-age= and has digits up to the next directive parses.
                                head[MyHybridParamsProvider.MAX_AGE] = (System.currentTimeMillis() + ( maxAge * 1000)).toString()
                                // The stored file name is relative and is later resolved against
                                // getCachePath().
                                val jdCacheLocalResp = JDCacheLocalResp(request.url.toString(), if(request.url.toString().endsWith(".js")) "script" else "stylesheet", head, file.name)
                                // Entries are only appended, so a URL downloaded twice has two
                                // entries; when the map is built, the later one wins.
                                if (localArray == null){
                                    localArray = mutableListOf()
                                }
                                localArray?.add(jdCacheLocalResp)
                            }


                        }

                        // Each success pushes the save one second further out. For example, with
                        // successes at t=0 and t=0.5s, saveTime becomes 1.5s; the job wakes at
                        // 1.0s, sleeps again, and saves at about 2.0s.
                        saveTime = System.currentTimeMillis() + 1000 // 稍微延迟以避免频繁更新
                        // This check runs under the lock, so at most one save job is pending at a
                        // time.
                        if (saveJob?.isActive != true) {
                            // 使用协程来执行延迟逻辑
                            saveJob = CoroutineUtil.runIO {
                                // 确保在继续之前时间已经到达或超过 saveTime
                                while (System.currentTimeMillis() < saveTime) {
                                    delay(1000)
                                }

                                println("saveFile: ${System.currentTimeMillis()}")
                                // Under the downloads' lock, so an entry added meanwhile is
                                // either written now or starts the next save job.
                                synchronized(this@MyHybirdMatcher) {
                                    // 执行保存文件操作
                                    localArray?.let {
                                        // If conversion fails this is an empty string, and the
                                        // file is overwritten with it.
                                        val data = convertListToJson(it)
                                        val file = File(getResourcePath())

                                        // Each save rewrites the whole file with the full list.
                                        FileWriter(file).use { writer ->
                                            writer.write(data)
                                        }
                                    }
                                    // 重置 saveTime 为 0
                                    saveTime = 0
                                    // 清除 saveJob 引用，以便将来可以重新启动
                                    saveJob = null
                                }
                            }
                        }



                    }

                    override fun onError(throwable: Throwable) {
                        println("Download error: ${throwable.message}")
                    }
                })

            }
        }
        return null
    }

    /**
     * 0 means no save is pending; it is guarded by the matcher's lock.
     */
    var saveTime = 0L
    var saveJob: Job? = null

    /**
     * This is the in-memory copy of resource.json; it stays null until it is loaded or the first
     * indexed download arrives.
     */
    var localArray: MutableList<JDCacheLocalResp>? = null

    /**
     * Serializes the list as a JSON array with a new ObjectMapper on each call.
     */
    fun convertListToJson(list: List<Any>): String {
        val objectMapper = ObjectMapper()
        return try {
            // 将列表转换为JSON字符串
            objectMapper.writeValueAsString(list)
        } catch (e: Exception) {
            // 处理异常
            println("转换失败: ${e.message}")
            "" // 在转换失败时返回空字符串
        }
    }

    fun getFileNameFromUrl(url: String): String {
        // 找到最后一个斜杠的位置
        val lastSlashIndex = url.lastIndexOf('/')

        // 如果找到斜杠，并且斜杠后面还有字符，则截取之后的字符
        return if (lastSlashIndex != -1 && lastSlashIndex < url.length - 1) {
            url.substring(lastSlashIndex + 1)
        } else {
            // 如果 URL 以斜杠结尾或没有斜杠，返回原始 URL
            url
        }
    }




    // Glide 的自定义 Key 类
    class CustomKey(private val url: String) : Key {
        /**
         * Both the disk-cache digest and equality depend only on the URL string.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(url.toByteArray(Charsets.UTF_8))
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as CustomKey
            return url == other.url
        }

        override fun hashCode(): Int {
            return url.hashCode()
        }
    }


    // 检查请求是否为图片请求
    private fun isImageRequestByExtension(request: WebResourceRequest): Boolean {
        val url = request.url.toString().substringAfterLast('.', "").lowercase()

        if (url.indexOf("?") != -1){
           return IMAGE_EXTENSIONS.contains(url.substringBefore("?").lowercase())
        }
        return IMAGE_EXTENSIONS.contains(url)
    }

    private fun isImageRequestByAcceptHeader(request: WebResourceRequest): Boolean {
        val acceptHeader = request.requestHeaders["Accept"]
        // The header is looked up only under the exact key "Accept".
        return acceptHeader?.contains("image/") == true
    }

    private fun isImageRequest(request: WebResourceRequest): Boolean {
        // Both checks must pass, so an image URL fetched without an image Accept header is treated
        // as a normal request.
        return isImageRequestByAcceptHeader(request) && isImageRequestByExtension(request)
    }

    // 获取 Glide 磁盘缓存中图片的方法
    private fun getGlideCachePath(context: Context, url: String?): File? {
        if (url == null) {
            return null
        }

        // 通过 Glide 自己的磁盘缓存取文件，不另外打开缓存；没有缓存时为 null
        return try {
            // onlyRetrieveFromCache makes the load fail instead of fetching, and that failure
            // becomes null in the catch below.
            GlideApp.with(context).downloadOnly().load(url).diskCacheStrategy(DiskCacheStrategy.DATA)
                .onlyRetrieveFromCache(true).submit().get()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This map is built only in readResMapFromJsonFile, so files downloaded during this session
     * are served from the cache only after the next prepare.
     */
    private var localFileMap: HashMap<String, JDCacheLocalResp>? = null

    private var readMapTask: ICancellable? = null

    private fun readResMapFromJsonFile(filePath: String) {
        // The job is kept so that onDestroy can cancel a load that is still running.
        readMapTask = CancellableJob(CoroutineUtil.runIO {
            // When the list is already in memory, the file is not read again; the map is built
            // from the list either way.
            if (localArray == null) {
                val file = File(filePath)
                val content = file.getString()
                localArray = content.jsonArrayParse()
            }
            // The list is copied under the lock so download callbacks cannot change it during
            // iteration; an empty list leaves the map null.
            localFileMap = synchronized(this@MyHybirdMatcher) { localArray?.toMutableList() }?.useful()?.let { list ->
                if (list.isEmpty()) null else HashMap<String, JDCacheLocalResp>().apply {
                    list.forEach{
                        // Entries whose URL gives no key are skipped; a later entry with the same
                        // key replaces the earlier one.
                        put(it.url.urlToKey() ?: return@forEach,it)
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        readMapTask?.cancel()
    }
}
