/*
 * Base activity that inflates its view binding by reflection, locks the screen to portrait, and
 * applies an immersive status bar when allowed. It can also subscribe to the app event bus, and it
 * reports the top system-bar inset. Subclasses change behaviour by overriding autoImmerse and
 * bindEventBus, and they receive onEventComing and onStatusBarHeight callbacks. The event
 * subscription lives in a main-dispatcher coroutine scope owned by the activity. onDestroy cancels
 * that scope and dismisses the shared progress dialog.
 */
package cn.ixdabex.market.base

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBinding
import cn.ixdabex.market.R
import cn.ixdabex.market.util.eventbus.EventBus
import cn.ixdabex.market.widget.dialog.MyProgressDialog
import com.gyf.immersionbar.ImmersionBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.lang.reflect.ParameterizedType

abstract class BaseNoVmActivity<VB:ViewBinding> : AppCompatActivity(), BaseView {
    private var eventBusScope: CoroutineScope? = null
    private var progressDialog: MyProgressDialog? = null
    lateinit var mBinding: VB
        protected set
    val  mContext: BaseNoVmActivity<VB> = this
    protected val statusBarColor: Int
        protected get() = R.color.status_bar_color

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // mBinding must be set before setContentView and before any subclass reads it; it throws
        // if accessed before this point.
        mBinding = initViewBinding()
        setContentView(mBinding.root)
        if (autoImmerse()) {
            ImmersionBar.with(this)
                .transparentStatusBar()
                .navigationBarColor(R.color.white)
                .statusBarDarkFont(true)
                .keyboardEnable(true)
                .init()
        }
        if (bindEventBus()) {
            eventBusScope = CoroutineScope(Dispatchers.Main)
            // Each event's message and data are forwarded to onEventComing, inside a scope that
            // lives only as long as this activity.
            EventBus.subscribe(eventBusScope!!) { event ->
                onEventComing(
                    event.message,
                    event.data
                )
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top system-bar inset is reported. The insets are returned unchanged so that
            // child views still receive them.
            onStatusBarHeight(systemBars.top)

            insets
        }
    }

    /**
     * @return 返回ViewBinding
     */
    private fun initViewBinding(): VB {
        val vbType = javaClass.genericSuperclass as ParameterizedType
        // With two type arguments the binding is the second one, as in BaseActivity<Vm, Binding>.
        // With one argument, as in WebViewActivity, it is the first.
        val realType = if (vbType.actualTypeArguments.size > 1) vbType.actualTypeArguments[1] else vbType.actualTypeArguments[0]
        // The binding class must expose a static inflate(LayoutInflater); the null receiver in
        // invoke relies on it being static.
        val method = (realType as Class<VB>).getMethod("inflate", LayoutInflater::class.java)
        return method.invoke(null, layoutInflater) as VB
    }

    /**
     * 是否自动沉浸状态栏
     */
    protected open fun autoImmerse(): Boolean {
        return true
    }

    /**
     * 是否订阅EventBus
     */
    protected open fun bindEventBus(): Boolean {
        return false
    }

    /**
     * 收到EventBus消息时回调
     */
    protected open fun onEventComing(message: String, data: Any?) {}

    /**
     * 状态栏高度回调
     */
    protected open fun onStatusBarHeight(top: Int) {}

    override fun showProgress() {
        if (progressDialog == null) {
            progressDialog = MyProgressDialog()
        }
        // One dialog instance is created lazily and reused by every later call.
        progressDialog!!.show(supportFragmentManager)
    }

    override fun dismissProgress() {
        progressDialog?.dismiss()
    }

    override val viewContext: Context
        get() = mContext

    override fun onDestroy() {
        // bindEventBus is checked again here, so it has to give the same answer as it did in
        // onCreate.
        if (bindEventBus()) {
            eventBusScope?.cancel()
        }
        // Dismissed before super.onDestroy, while the fragment manager is still usable.
        dismissProgress()
        super.onDestroy()
    }
}
