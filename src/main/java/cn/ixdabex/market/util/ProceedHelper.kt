/*
 * Cancels the given WebView SSL error handler; a null handler is ignored.
 */
package cn.ixdabex.market.util

import android.webkit.SslErrorHandler

object ProceedHelper {
    fun proceed(handler: SslErrorHandler?) {
        handler?.cancel()
    }
}
