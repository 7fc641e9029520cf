// Stand-in for the UnifyPay plugin (com.chinaums.pppay.unify), a payment service that can't be had
// here. It never pays: "1003" when the channel's app is not installed, otherwise NOT_PAID.
package com.chinaums.pppay.unify

import android.content.Context
import android.content.pm.PackageManager

fun interface UnifyPayListener {
    fun onResult(resultCode: String, resultInfo: String)
}

class UnifyPayRequest {
    /**
     * 01 WeChat, 02 Alipay.
     */
    var payChannel: String? = null
    var payData: String? = null
}

class UnifyPayPlugin private constructor(private val context: Context) {
    private var listener: UnifyPayListener? = null

    fun setListener(listener: UnifyPayListener) {
        this.listener = listener
    }

    fun sendPayRequest(request: UnifyPayRequest) {
        val appPackage = when (request.payChannel) {
            "01" -> "com.tencent.mm"
            "02" -> "com.eg.android.AlipayGphone"
            else -> null
        }
        if (appPackage == null || !isInstalled(appPackage)) {
            listener?.onResult(APP_NOT_INSTALLED, "支付应用未安装")
        } else {
            listener?.onResult(NOT_PAID, "支付未完成")
        }
    }

    private fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        const val APP_NOT_INSTALLED = "1003"
        const val NOT_PAID = "2001"

        @JvmStatic
        fun getInstance(context: Context): UnifyPayPlugin = UnifyPayPlugin(context)
    }
}
