/*
 * Contract for an activity that can show or hide progress and supply a Context.
 */
package cn.ixdabex.market.base

import android.content.Context

interface BaseView {
    fun showProgress()
    fun dismissProgress()
    val viewContext: Context
}
