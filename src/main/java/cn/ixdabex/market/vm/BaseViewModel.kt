/*
 * view can only be read from outside; it stays null until setView runs, and a later setView
 * replaces it.
 */
package cn.ixdabex.market.vm

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import cn.ixdabex.market.base.BaseView

/**
 * Observes its activity's lifecycle (BaseActivity adds it) and keeps the view it was given.
 */
open class BaseViewModel<V : BaseView> : ViewModel(), LifecycleObserver {
    private var mView: V? = null

    val view: V?
        get() = mView

    fun setView(v: V) {
        mView = v
    }
}
