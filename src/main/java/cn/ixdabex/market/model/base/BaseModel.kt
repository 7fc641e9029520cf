/*
 * Wraps a server reply: status code, message text and generic payload slots, with flags derived
 * from the code.
 */
package cn.ixdabex.market.model.base

import android.text.TextUtils

class BaseModel<T> {
    var code: Int = 0
    var message: String? = null
        private set
    var msg: String? = null
        get() {
            // Never returns empty: an empty msg falls back to message, then to a fixed text.
            var s = field
            if (TextUtils.isEmpty(s)) s = message
            return if (TextUtils.isEmpty(s)) "未知异常" else s
        }
    var data: T? = null
    var list: T? = null
    var page: T? = null

    val isSuccess: Boolean get() = code == 0 || code == 200

    val isOutToken: Boolean get() = code == 3005 || code == 401
}
