/*
 * Runs network requests and turns each outcome into a success value or a BaseModel failure. create
 * runs the request inside CoroutineUtil.runIO, then uses CoroutineUtil.runMain to call onSuccess
 * with the body data or onFailure otherwise. createSync runs inline and returns the data, or null.
 * Both send thrown exceptions to handleException, which maps the exception type to a string
 * resource, logs it, optionally shows a toast, and reports a failure with code -1.
 */
package cn.ixdabex.market.util.http

import android.util.Log
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.R
import cn.ixdabex.market.model.base.BaseModel
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.ToastUtil
import com.fasterxml.jackson.core.JsonParseException
import org.json.JSONException
import retrofit2.Response
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException

object ApiResult {
    /**
     * 创建异步网络请求
     * @param request 请求函数
     * @param failAutoToast 失败是否自动提示,默认为true
     * @param onFailure 失败回调
     * @param onSuccess 成功回调
     */
    inline fun <T> create(
        crossinline request: () -> Response<BaseModel<T>>,
        failAutoToast: Boolean = true,
        noinline onFailure: ((BaseModel<T>) -> Unit)? = null,
        noinline onSuccess: ((T?) -> Unit)? = null
    ) {
        //switch to IO Thread
        CoroutineUtil.runIO {
            try {
                //on IO Thread
                val response = request()
                //go back to Main Thread
                CoroutineUtil.runMain {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Success needs both an HTTP 2xx status and the body's own isSuccess flag.
                        if (body != null && body.isSuccess) {
                            onSuccess?.invoke(body.data)
                        } else {
                            // A missing body is replaced by a default BaseModel, so onFailure
                            // always gets a non-null model.
                            onFailure?.invoke(body ?: BaseModel())
                        }
                    } else {
                        // For a non-2xx status, the HTTP status code and reason phrase are copied
                        // into the failure model.
                        onFailure?.invoke(BaseModel<T>().apply {
                            code = response.code()
                            msg = response.message()
                        })
                    }
                }
            } catch (exception: Exception) {
                handleException(exception, failAutoToast, onFailure)
            }
        }
    }

    /**
     * 同步请求
     */
    inline fun <T> createSync(
        crossinline request: () -> BaseModel<T>,
        failAutoToast: Boolean = true,
        noinline onFailure: ((BaseModel<T>) -> Unit)? = null,
    ): T? {
        try {
            val response = request()
            if (response.isSuccess) {
                return response.data
            } else {
                onFailure?.invoke(response)
            }
        } catch (exception: Exception) {
            handleException(exception, failAutoToast, onFailure)
        }
        // Null is returned both on failure and when a successful response carries null data.
        return null
    }

    fun <T> handleException(
        e: Exception,
        failAutoToast: Boolean = true,
        onFailure: ((BaseModel<T>) -> Unit)? = null
    ) {
        // The first matching branch wins. For example, a SocketTimeoutException is an
        // InterruptedIOException, so it maps to connect_timeout.
        val strResult = when (e) {
            is ConnectException -> R.string.connect_failed
            is UnknownHostException -> R.string.unknown_service_error
            is InterruptedIOException -> R.string.connect_timeout
            is JSONException, is JsonParseException, is ParseException -> R.string.data_parsing_error
            else -> R.string.unknown_network_error
        }
        val userMessage = MyApplication.app.getString(strResult)

        Log.e("ApiResult", "create: ${e.message}")
        CoroutineUtil.runMain {
            // Shown untranslated: a failed translation request would come back here again.
            if (failAutoToast) {
                ToastUtil.showToast(userMessage, false)
            }
            onFailure?.invoke(BaseModel<T>().apply {
                // A code of -1 marks failures raised by exceptions rather than by an HTTP or
                // server response.
                code = -1
                msg = userMessage
            })
        }
    }
}
