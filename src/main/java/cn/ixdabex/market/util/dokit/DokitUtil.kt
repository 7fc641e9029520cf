/*
 * Holds one initializer that takes the Application; its body runs no code.
 */
package cn.ixdabex.market.util.dokit

import android.app.Application

object DokitUtil {
    fun initDokit(context: Application) {
    }
}
