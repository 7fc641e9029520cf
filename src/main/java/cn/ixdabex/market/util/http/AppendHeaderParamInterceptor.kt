/*
 * Adds fixed common headers to each outgoing OkHttp request before passing it down the chain: JSON
 * content type, the stored language, device type and app version.
 */
package cn.ixdabex.market.util.http

import cn.ixdabex.market.constant.UserData
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AppendHeaderParamInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        //公共参数头
        val headers = original.headers
            .newBuilder()
            .add("content-type", "application/json")
            .add("language", UserData.language)
            .add("deviceType", "2")
            .add("appVersion", "26030500")
            .build()
        val request = original.newBuilder().headers(headers).build()
        return chain.proceed(request)
    }

}
