/*
 * Downloads a file over HTTP inside CoroutineUtil.runIO and passes a successful response to
 * FileUtil.downloadSaveFile, which writes it to disk and reports back through the listener. A
 * lazily created Retrofit service sends the request, using a plain OkHttpClient and the base URL
 * held in UserData.apiUrl at first use. Every failure path, whether an HTTP status, a missing body
 * or a thrown exception, ends in listener.onError.
 */
package cn.ixdabex.market.util.http

import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.constant.ApiConstant
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.FileUtil
import java.io.File
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.awaitResponse

/**
 * 下载工具类，负责 HTTP 文件下载（基于 Retrofit + coroutine），并将下载好的文件交给 [FileUtil] 保存到存储设备。
 * <p>
 * 功能点：
 * - 真正的网络请求由 Retrofit + OkHttp 完成，返回 Response<ResponseBody>
 * - 这里只做结果封装与回调，把“流 → 本地文件”的实现下沉到 [FileUtil.downloadSaveFile]。
 * - 下载在 IO 协程中执行，避免阻塞主线程。
 */
object DownloadUtil {

    /**
     * 默认的 OkHttpClient 实例。
     */
    private var okHttpClient: OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Created once on first access, so later changes to UserData.apiUrl or okHttpClient do not
     * reach it. No converter factory is added, so only Retrofit's built-in body types are
     * available.
     */
    val apiService: ApiConstant by lazy {
        getRetrofit().create(ApiConstant::class.java)
    }

    private fun getRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(UserData.apiUrl)
            .build()
    }

    /**
     * 最基础的下载回调接口。
     * <p>
     * 使用场景：
     * - 只需要知道最终保存到的 `File` 即可。
     */
    interface DownloadListener {
        /**
         * 下载成功回调，返回已经保存好的本地文件。
         *
         * @param file 下载完成后的本地文件对象。
         */
        fun onSuccess(file: File)

        /**
         * 下载进度回调。
         *
         * @param progress 当前下载进度。
         */
        fun onProgress(progress: Int)

        /**
         * 下载过程中发生异常回调。
         *
         * @param throwable 下载发生的异常。
         */
        fun onError(throwable: Throwable)
    }

    /**
     * 带 Header 的下载回调接口。
     * <p>
     * 使用场景：
     * - 某些场景需要从响应头里读取额外信息，
     *   则使用该接口代替 [DownloadListener]。
     */
    interface HeaderDownloadListener : DownloadListener {
        /**
         * 下载成功回调，返回本地文件以及响应头信息。
         *
         * @param file   下载完成后的本地文件对象。
         * @param header HTTP 响应头。
         */
        fun onSuccess(file: File, header: Headers)
    }

    /**
     * 下载文件并保存到本地。
     *
     * @param fileUrl   文件下载地址。
     * @param saveDir   保存目录，默认为应用私有文件目录。
     * @param fileName  本地文件名（不含路径）。
     * @param listener  下载结果回调（成功、进度、异常）。
     */
    fun downloadFile(
        fileUrl: String,
        saveDir: String = MyApplication.app.filesDir.absolutePath,
        fileName: String,
        listener: DownloadListener
    ) {
        // All listener callbacks come from inside this block, on whatever context runIO supplies.
        CoroutineUtil.runIO {
            try {
                // awaitResponse suspends until the call completes and returns non-2xx responses
                // rather than throwing, so they reach the isSuccessful check, while network
                // failures throw into the catch blocks.
                val response = apiService.downloadFile(
                    fileUrl,
                ).awaitResponse()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        // 组装目标文件路径，如果目录不存在先创建
                        val file = File(saveDir, fileName)
                        // Comparing with false means a null parent and an existing directory both
                        // skip creation.
                        if (file.parentFile?.exists() == false) {
                            file.parentFile?.mkdirs()
                        }
                        // 交给 FileUtil 写入本地，并由其回调 listener
                        FileUtil.downloadSaveFile(response, file, listener)
                    } else {
                        // A successful response without a body, such as a 204, is reported as an
                        // error instead of producing an empty file.
                        listener.onError(NullPointerException("Response body is null"))
                    }
                } else {
                    // For example, a 404 reaches onError with the message "Response code: 404",
                    // and no file is created.
                    listener.onError(RuntimeException("Response code: ${response.code()}"))
                }
            } catch (e: HttpException) {
                listener.onError(e)
            } catch (e: Exception) {
                listener.onError(e)
            }
        }
    }


}
