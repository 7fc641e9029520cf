/*
 * Shows the splash list cached for the current language at once, then fetches a fresh list, caches
 * it and posts it to splashList only when its first entry differs from the cached one.
 */
package cn.ixdabex.market.vm

import androidx.lifecycle.MutableLiveData
import cn.ixdabex.market.base.BaseView
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.model.SplashModel
import cn.ixdabex.market.util.JsonUtil
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.HttpUtil

class SplashViewModel : BaseViewModel<BaseView>() {
    val splashList = MutableLiveData<List<SplashModel>?>()

    //获取闪屏页
    fun getSplash() {
        // Appending the language gives each language its own cache entry.
        var key = "SPLASH_IMG" + UserData.language
        var old: List<SplashModel>? = null
        val splashInfo = MMKVUtil.getString(key)
        if (splashInfo != null && splashInfo.isNotEmpty()) {
            old = JsonUtil.listFromString(splashInfo, SplashModel::class.java)
            // setValue publishes synchronously, so the cached list appears before the request
            // runs.
            splashList.value = old
        }
        // The reply is stored before the emptiness check, so an empty reply still overwrites the
        // cache for the next launch.
        ApiResult.create({ HttpUtil.apiService.getSplashImages().execute() },
            onSuccess = {
                MMKVUtil.putData(key, JsonUtil.jsonToString(it))
                if (!it.isNullOrEmpty()) {
                    // only post when the first entry differs from the cached one
                    if (old.isNullOrEmpty() || !(old[0].imgUrl == it[0].imgUrl
                                && old[0].bindId == it[0].bindId
                                && old[0].routerUrl == it[0].routerUrl
                                && old[0].routerType == it[0].routerType)
                    )
                        splashList.postValue(it)
                }
            },
            onFailure = null)
    }

}
