/*
 * Builds the shared Retrofit API service for JSON calls. A configured Jackson mapper and an
 * OkHttpClient with 30-second timeouts, a header interceptor and a custom TLS socket factory are
 * wired into Retrofit, using the base URL from UserData.apiUrl. The service is created lazily, so
 * okHttpClient must be set before the first apiService access to take effect.
 */
package cn.ixdabex.market.util.http

import cn.ixdabex.market.constant.ApiConstant
import cn.ixdabex.market.constant.UserData
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

object HttpUtil {

    const val TAG = "---ok---"

    /**
     * Unknown JSON fields are ignored, null fields are left out when serializing, and floats read
     * into untyped targets such as Map become BigDecimal instead of Double, so 0.1 stays exact.
     */
    private val objectMapper: ObjectMapper = ObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    }

    private fun getDefaultOkHttpClient(): OkHttpClient {
        val trustManager = X509TrustManagerImpl()
        val sslSocketFactory = SSLSocketFactoryImpl(trustManager)
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AppendHeaderParamInterceptor())
        // The same trust manager instance goes to both the socket factory and OkHttp, so they stay
        // consistent.
        builder.sslSocketFactory(sslSocketFactory, trustManager)
        return builder.build()
    }


    /**
     * Reassigning this after apiService is first used does not change that service.
     */
    var okHttpClient: OkHttpClient = getDefaultOkHttpClient()

    val apiService: ApiConstant by lazy {
        getRetrofit().create(ApiConstant::class.java)
    }

    private fun getRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(UserData.apiUrl)
            .addConverterFactory( JacksonConverterFactory.create(objectMapper))
            .build()
    }


}
