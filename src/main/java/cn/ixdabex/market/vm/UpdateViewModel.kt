/*
 * Checks the server for a newer build of the app and, when there is one, shows an update dialog
 * over the hosting activity. checkUpdate sends the request on an IO coroutine, switches to the
 * main thread, and passes a successful body's data to the onSuccess lambda. That lambda compares
 * the server's version numbers with the build number written into the code and picks a forced or
 * an optional prompt. For each version, optional prompts are limited by a date stored in MMKV.
 * onUpdate casts the view to AppCompatActivity, so it must be one.
 */
package cn.ixdabex.market.vm

import androidx.appcompat.app.AppCompatActivity
import cn.ixdabex.market.base.BaseView
import cn.ixdabex.market.model.DateStyle
import cn.ixdabex.market.model.UpdateModel
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.DateUtil
import cn.ixdabex.market.util.MMKVUtil
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.ViewUtil
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.HttpUtil
import cn.ixdabex.market.widget.dialog.UpdateDialog

class UpdateViewModel : BaseViewModel<BaseView>() {
    fun checkUpdate(needToast: Boolean = false) {
        val onSuccess: (UpdateModel?) -> Unit = { data ->
            data?.let {
                // 26030500 为当前版本号
                if (it.version > 26030500) {
                    // If lowestVersion is above the current build, this build can no longer be
                    // used, so the dialog is forced and the date limit is skipped.
                    if (it.lowestVersion > 26030500) {
                        onUpdate(it, true)
                    } else {
                        // The key holds the version, so each new version starts with no stored
                        // date. The prompt shows when no date is stored, when the check is manual,
                        // or when comparing the stored date with today gives -1 or less.
                        val lastTime: String? = MMKVUtil.getString("UPDATE_DATE${it.version}")
                        val curTime = DateUtil.getToday()
                        // 非手动检查时，同一版本每天只提示一次
                        if (lastTime == null || (needToast || DateUtil.compare(
                                DateUtil.stringToDate(
                                    lastTime,
                                    DateStyle.YYYY_MM_DD
                                )!!, DateUtil.stringToDate(curTime, DateStyle.YYYY_MM_DD)!!
                            ) <= -1)
                        ) {
                            // Today's date is saved before the dialog opens, so a manual check
                            // also counts as that day's prompt for automatic checks.
                            MMKVUtil.putData("UPDATE_DATE${it.version}", curTime)
                            onUpdate(it, false)
                        }
                    }
                } else if (needToast) {
                    ToastUtil.showToast("当前版本已是最新版本")
                }
            }
        }
        CoroutineUtil.runIO {
            try {
                // execute() is a blocking call, which is why it sits inside runIO; the argument is
                // 4 or 2 depending on ViewUtil.isGoogle().
                val response = HttpUtil.apiService.checkUpdate(if (ViewUtil.isGoogle()) 4 else 2).execute()
                CoroutineUtil.runMain {
                    // 没有失败回调，请求失败时不做处理
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.isSuccess) {
                            onSuccess(body.data)
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the request, such as network errors, go to
                // ApiResult.handleException instead of onSuccess.
                ApiResult.handleException<Any>(e, true, null)
            }
        }
    }

    private fun onUpdate(data: UpdateModel, isForce: Boolean) {
        val dialog = UpdateDialog()
        // This throws ClassCastException if the view is not an AppCompatActivity.
        dialog.show((view as AppCompatActivity).supportFragmentManager, data)
        if (isForce) {
            dialog.force()
        }
    }
}
