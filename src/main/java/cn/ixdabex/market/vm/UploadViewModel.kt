/*
 * Uploads local media files to object storage using temporary STS credentials fetched from the
 * backend. batchUploadOss first calls getSts, then starts one IO coroutine per media item. Each
 * coroutine builds an object key and a PutObjectRequest, and turns the callback-based doUpload
 * into a suspending result. All results are collected with awaitAll and reported once through
 * UploadListener, as either onUploadSuccess with every result or onUploadFail. doUpload builds a
 * client through getClient, forwards progress, and posts completion to the main thread through
 * CoroutineUtil.runMain.
 */
package cn.ixdabex.market.vm

import android.util.Log
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.base.BaseView
import cn.ixdabex.market.model.StsModel
import cn.ixdabex.market.model.UploadResultModel
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.FileUtil
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.HttpUtil
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.util.Random
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object UploadViewModel : BaseViewModel<BaseView>() {
    /**
     * 获取sts凭证
     */
    suspend fun getSts(businessType: String) = withContext(Dispatchers.IO) {
        // Any exception is handed to ApiResult.handleException and swallowed, so callers see
        // either the credentials or null; a response whose isSuccess is false also yields null.
        return@withContext try {
            val stsApiResult = HttpUtil.apiService.getSts(businessType)
            if (stsApiResult.isSuccess) {
                stsApiResult.data
            } else {
                null
            }
        } catch (e: Exception) {
            ApiResult.handleException<Any>(e, true, null)
            null
        }
    }
    /**
     * 根据STS凭证获取OSS上传工具
     */
    private fun getClient(stsModel: StsModel): OSS {
        // The three STS fields form the credential provider; the client also uses the application
        // context and the endPoint from the same model.
        val credentialProvider = OSSStsTokenCredentialProvider(
            stsModel.accessKeyId,
            stsModel.accessKeySecret,
            stsModel.securityToken
        )

        return OSSClient(
            MyApplication.app,
            stsModel.endPoint,
            credentialProvider
        )
    }

    suspend fun batchUploadOss(
        businessType: String,
        mediaList: List<LocalMedia>,
        listener: UploadListener
    ) {
        // Credentials are fetched once per batch and shared by every file's request; on null, no
        // upload starts and only onUploadFail is called.
        val stsModel = getSts(businessType)
        if (stsModel == null) {
            listener.onUploadFail()
            return
        }
        coroutineScope {
            // map keeps mediaList order, so awaitAll returns results in that order whatever order
            // the uploads finish in.
            val jobs = mediaList.map { media ->
                //拿到每个图片进行异步上传
                async(Dispatchers.IO) {
                    // The coroutine waits here until onUploadSuccess resumes it with a value or
                    // onUploadFail cancels it.
                    suspendCancellableCoroutine<UploadResultModel> { continuation ->
                        val availablePath = media.availablePath!!
                        // The suffix runs from the last dot to the end, e.g. "/sdcard/a.png" gives
                        // ".png"; a path with no dot gets ".jpg".
                        val suffix =
                            if (availablePath.contains(".")) availablePath.substring(
                                availablePath.lastIndexOf(
                                    "."
                                )
                            ) else ".jpg"

                        val heifFormat = FileUtil.isHeifByFileHeader(availablePath)
                        // A non-null format from the header check replaces the name-based suffix.
                        // The key is dir, a separator, a UUID, then a number 0..9998 with no
                        // separator, e.g. dir "img" gives "img/<uuid>42.png"; a null dir makes the
                        // key start with the separator.
                        val newSuffix =
                            if (null != heifFormat) ".$heifFormat" else suffix

                        //文件key值, 根据自己的需求定制
                        val key = (stsModel.dir ?: "") + File.separator +
                                UUID.randomUUID() +
                                Random().nextInt(9999) + newSuffix
                        //这个put请求是指定了阿里云提供的空间和指定的key值，这样才能将文件上传到正确的空间。
                        val put = PutObjectRequest(stsModel.bucketName, key, availablePath)
                        // When a file fails, its job is cancelled, so awaitAll stops and the batch
                        // reports onUploadFail once.
                        doUpload(stsModel, put, object : UploadListener {

                            // Each file's own fraction is forwarded unchanged, so progress from
                            // parallel uploads interleaves rather than forming a batch total.
                            override fun onProgress(progress: Float) {
                                listener.onProgress(progress)
                            }

                            // doUpload always delivers a one-element list; the handler passed to
                            // resume only runs if the coroutine was already cancelled when the
                            // value arrives.
                            override fun onUploadSuccess(results: MutableList<UploadResultModel>) {
                                //这里的results结果永远只有一个
                                continuation.resume(results[0]) { throwable -> throwable.printStackTrace() }
                            }

                            override fun onUploadFail() {
                                continuation.cancel()
                            }

                        })
                    }
                }
            }
            try {
                //拿到每个图片上传的结果
                val results = jobs.awaitAll()
                // Reached only when every job produced a result, giving one entry per media item.
                listener.onUploadSuccess(results.toMutableList())
            } catch (e: Exception) {
                // Catching Exception also catches the CancellationException that awaitAll throws
                // for a cancelled job, so it does not propagate out of coroutineScope.
                listener.onUploadFail()
                //任意一个job失败，就会走到这里
                e.printStackTrace()
            }
        }
    }

    /**
     * 异步上传单个文件
     */
    internal fun doUpload(
        stsModel: StsModel,
        put: PutObjectRequest,
        listener: UploadListener?
    ): OSSAsyncTask<PutObjectResult> {
        //如果想查看上传进度，可以在PutObjectRequest中设置进度更新回调
        put.progressCallback =
            OSSProgressCallback { request, currentSize, totalSize ->
                //上传进度
                listener?.run {
                    // For example, 512 of 2048 bytes gives 0.25; because this is float division, a
                    // totalSize of 0 gives NaN or Infinity instead of throwing.
                    val progress = (currentSize * 1.0f / totalSize)
                    onProgress(progress)
                }
            }
        //获取oss云客户端
        val client = getClient(stsModel)
        //使用client进行异步上传
        return client.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                val model = UploadResultModel()
                // With a baseUrl, base "b" and key "img/k.png" give "b/img/k.png"; otherwise the
                // client builds the bucket's public object URL.
                if (null != stsModel.baseUrl) {
                    model.imgUrl = "${stsModel.baseUrl}${File.separator}${request?.objectKey}"
                } else {
                    model.imgUrl = client.presignPublicObjectURL(
                        stsModel.bucketName,
                        request?.objectKey
                    )
                }

                model.key = put.objectKey
                // Posting to the main thread means the batch continuation is resumed from there.
                CoroutineUtil.runMain {
                    listener?.onUploadSuccess(mutableListOf(model))
                }
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // 请求异常。
                clientException?.run {
                    printStackTrace()
                    // A cancelled request returns here without notifying the listener or showing a
                    // toast.
                    if (isCanceledException) return
                }
                // 服务异常。
                serviceException?.run {
                    Log.e("ErrorCode", errorCode)
                    Log.e("RequestId", requestId)
                    Log.e("HostId", hostId)
                    Log.e("RawMessage", rawMessage)
                }
                // Every other client or service failure notifies the listener and shows a toast on
                // the main thread.
                CoroutineUtil.runMain {
                    listener?.onUploadFail()
                    ToastUtil.showToast("网络错误")
                }

            }
        })
    }
    /**
     * Shared by batch and single uploads: a progress fraction, a result list on success, and a
     * failure signal with no details.
     */
    interface UploadListener {
        fun onProgress(progress: Float)
        fun onUploadSuccess(results: MutableList<UploadResultModel>)
        fun onUploadFail()
    }
}
