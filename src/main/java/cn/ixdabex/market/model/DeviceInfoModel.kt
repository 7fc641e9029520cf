/*
 * Holds device, app, locale and user fields as mutable properties for one snapshot. Many fields
 * default at construction from Build, the application's resources and UserData.oaid, so each new
 * instance captures those values at that moment; the rest stay null until set. Construction reads
 * MyApplication.app.
 */
package cn.ixdabex.market.model

import android.os.Build
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.constant.UserData

class DeviceInfoModel {
    var wfList: String? = null
    var netMac: String? = null
    var netSubtype: String? = null
    var age: String? = null
    var userUid: String? = null
    var gender: String? = null
    var userId: String? = null
    var gpstime: String? = null

    // device info
    var channel: String? = null// 渠道
    var appPkg: String = "cn.ixdabex.market"// 包名
    /**
     * These version values are fixed literals, not read from the installed package, so they change
     * only when edited here.
     */
    var appVerCode: Int = 26030500// 版本
    var appVerName: String = "1.0.9"// 版本
    var appPath: String? = MyApplication.app.dataDir.path
    var appid: String? = null// 应用id
    var osRelease: String? = Build.VERSION.RELEASE // 操作系统版本
    var osDisplay: String? = Build.DISPLAY
    var osVersion: Int = Build.VERSION.SDK_INT// 安卓系统版本18,19,20...
    var osManufact: String? = Build.MANUFACTURER
    var osModel: String? = Build.MODEL
    var logtime: String? = null
    var duid: String? = null
    var ver: String? = null // 版本号
    var uptr: String? = null
    var wapProxy: String? = null
    var dntr: String? = null

    //其他
    var carrier: String? = null // 运营商代码

    // gps
    var lat: String? = null // 纬度
    var callerAppid: String? = null

    var src: String? = null
    /**
     * locales[0] is the highest-priority locale, and language gives its language code, such as
     * "en".
     */
    var lang: String? = MyApplication.app.resources.configuration.locales[0].language // 语言
    var deviceid: String? = UserData.oaid
    var osSystem: String = "Android" // 操作系统
    var osProduct: String? = Build.PRODUCT // 产品名称
    var osUser: String? = Build.USER // 用户
    var osHardware: String? = Build.HARDWARE// 硬件设备
    var osImei: String? = null // 手机imei
    var osImsi: String? = null // 手机imsi
    var uniqueId: String? = null // 唯一id
    /**
     * Pixel width and height joined by x, such as 1080x2400, taken from the display metrics when
     * the object is built.
     */
    var osResolution: String =
        "${MyApplication.app.resources.displayMetrics.widthPixels}x${MyApplication.app.resources.displayMetrics.heightPixels}"// 分辨率
    var osDensity: String = MyApplication.app.resources.displayMetrics.density.toString()

}
