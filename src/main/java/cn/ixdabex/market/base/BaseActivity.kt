/*
 * Adds a view model to the binding base. Its class is read from the subclass's first generic
 * argument and it is created through ViewModelProvider. The activity is then handed to it as its
 * view and it is registered as a lifecycle observer.
 */
package cn.ixdabex.market.base

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import cn.ixdabex.market.vm.BaseViewModel
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VM : BaseViewModel<BaseView>, VB : ViewBinding> : BaseNoVmActivity<VB>() {
    protected lateinit var mViewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so mViewModel already exists when the binding is inflated.
        initViewModel()
        super.onCreate(savedInstanceState)
    }

    protected open fun initViewModel() {
        val type = javaClass.genericSuperclass
        // Works only when the concrete class extends BaseActivity directly with concrete type
        // arguments.
        val modelClass = (type as ParameterizedType).actualTypeArguments[0] as Class<VM>
        mViewModel = ViewModelProvider(this).get(modelClass)
        mViewModel.setView(this)
        lifecycle.addObserver(mViewModel)
    }
}
