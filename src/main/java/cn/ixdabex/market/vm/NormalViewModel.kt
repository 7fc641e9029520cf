package cn.ixdabex.market.vm

import android.net.Uri
import android.text.TextUtils
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.model.DeviceInfoModel
import cn.ixdabex.market.util.ViewUtil
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.HttpUtil

object NormalViewModel {
    //上报用户信息
    fun sendUserInfo(id: String) {
        val deviceInfo = DeviceInfoModel()
        deviceInfo.userId = id
        deviceInfo.wapProxy = ViewUtil.getNetworkType(MyApplication.app)
        deviceInfo.logtime = System.currentTimeMillis().toString()
        // Fire-and-forget: both callbacks are null, so the reply is ignored.
        ApiResult.create({ HttpUtil.apiService.trackingInfo(deviceInfo).execute() }, onSuccess = null, onFailure = null)
    }

    //上报Ssl
    fun sslUpload(url: String?) {
        // A null or empty url sends nothing.
        if (TextUtils.isEmpty(url)) return
        ApiResult.create({
            // The device model is appended to the url after a slash, the value is encoded as one
            // query parameter, and failures show no toast.
            HttpUtil.apiService.sslUpload("https://tracking.example/logstores/mall-web/track.gif?APIVersion=0.6.0&env=prod&device_type=app&event=ssl&scene=appSsl&sslUrl=${Uri.encode("$url/${android.os.Build.MODEL}")}")
                .execute()
        }, onSuccess = null, onFailure = null, failAutoToast = false)
    }
}
