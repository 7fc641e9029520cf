/*
 * Declares the Retrofit endpoints for splash images, update checks, getSts, tracking, translation
 * and file downloads. The caller runs methods that return Call, either at once or with enqueue.
 * The suspend methods are called from coroutines and return the body directly. Most replies arrive
 * wrapped in BaseModel.
 */
package cn.ixdabex.market.constant

import cn.ixdabex.market.model.DeviceInfoModel
import cn.ixdabex.market.model.SplashModel
import cn.ixdabex.market.model.StsModel
import cn.ixdabex.market.model.TranslationBodyModel
import cn.ixdabex.market.model.TranslationModel
import cn.ixdabex.market.model.UpdateModel
import cn.ixdabex.market.model.base.BaseModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiConstant {
    @GET("app/splash")
    fun getSplashImages(): Call<BaseModel<List<SplashModel>>>

    /**
     * type 2 for this channel, 4 for Google Play.
     */
    @GET("app/version")
    fun checkUpdate(@Query("type") type: Int): Call<BaseModel<UpdateModel>>

    @GET("app/sts")
    suspend fun getSts(@Query("businessType") businessType: String): BaseModel<StsModel>

    @POST("app/tracking")
    fun trackingInfo(@Body body: DeviceInfoModel): Call<BaseModel<Any>>

    @GET
    fun sslUpload(@Url url: String): Call<BaseModel<Any>>

    @POST("app/translate")
    suspend fun batchTranslate(@Body body: TranslationBodyModel): BaseModel<TranslationModel>

    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
