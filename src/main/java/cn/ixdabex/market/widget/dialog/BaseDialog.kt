/*
 * Base class for dialog fragments bound to a ViewBinding picked through a generic parameter, with
 * sizes given in dp, text translated automatically, and shows and dismissals done through
 * transactions that allow state loss. onCreateView inflates the layout only once and caches the
 * view, onViewCreated posts the translation, and onStart sets the window size. Every show path
 * goes through showAllowingStateLoss, which records the manager that dismiss later uses to remove
 * the fragment.
 */
package cn.ixdabex.market.widget.dialog

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import cn.ixdabex.market.R
import cn.ixdabex.market.util.TranslationUtil
import cn.ixdabex.market.util.ViewUtil
import java.lang.reflect.ParameterizedType

abstract class BaseDialog<VB : ViewBinding> : DialogFragment(), View.OnClickListener {
    /**
     * This cache keeps the inflated view across onCreateView calls, so a recreated view reuses the
     * same binding.
     */
    private var rootView: View? = null
    private var manager: FragmentManager? = null
    protected lateinit var mBinding: VB

    // 通过泛型参数反射调用 ViewBinding 的 bind 方法
    private fun initViewBinding(view: View): VB {
        val superClass = javaClass.genericSuperclass
        // Works like BaseBottomSheet: the direct subclass must supply the concrete binding class
        // as its type argument.
        val clazz = (superClass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val method = clazz.getMethod("bind", View::class.java)
        return method.invoke(null, view) as VB
    }

    abstract fun getLayoutId(): Int

    protected open fun getStyleRes(): Int {
        return R.style.CustomDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, getStyleRes())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (null == rootView) {
            rootView = View.inflate(context, getLayoutId(), null)
            mBinding = initViewBinding(rootView!!)
        }
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (autoTranslate()) {
            // Posting runs the translation in a later main-thread message, after code a subclass
            // runs once super.onViewCreated returns.
            mBinding.root.post {
                TranslationUtil.translateAll(mBinding)
            }
        }
    }

    protected open fun getMySize(): Point {
        // Positive values are dp.
        return Point(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onStart() {
        super.onStart()

        val context = context
        context ?: return

        val size = getMySize()
        // Positive values are converted from dp, and negative layout constants are kept as they
        // are. For example, (300, WRAP_CONTENT) gives dp2px(300) by -2, and MATCH_PARENT on a
        // 1080px-wide screen becomes 864px.
        val width =
            if (size.x > 0) ViewUtil.dp2px(context, size.x) else size.x
        val height =
            if (size.y > 0) ViewUtil.dp2px(context, size.y) else size.y
        // 宽度为 MATCH_PARENT 时取屏幕宽度的 80%
        val realWidth =
            if (width == WindowManager.LayoutParams.MATCH_PARENT) (resources.displayMetrics.widthPixels * 0.8).toInt() else width

        dialog?.window?.setLayout(realWidth, height)
    }

    override fun onClick(view: View?) {

    }

    override fun onDestroyView() {
        // The cached root is detached from its old parent so that the next onCreateView can return
        // it again without it already having a parent.
        super.onDestroyView()
        (mBinding.root.parent as? ViewGroup)?.removeView(mBinding.root)
    }

    protected fun setCancelButton(view: View) {
        view.setOnClickListener {
            this.dismiss()
        }
    }

    /**
     * An activity uses its supportFragmentManager and a fragment uses its childFragmentManager;
     * any other argument is ignored without any effect.
     */
    fun showWithContext(context: Any) {
        when (context) {
            is AppCompatActivity -> {
                show(context.supportFragmentManager)
            }

            is Fragment -> {
                show(context.childFragmentManager)
            }

            else -> {

            }
        }
    }

    fun show(manager: FragmentManager) {
        show(manager, javaClass.name)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The standard show is sent to the state-loss-tolerant path, so every caller gets the same
        // behaviour.
        showAllowingStateLoss(manager, tag)
    }

    // 通过反射修改 DialogFragment 的内部状态，以允许状态丢失时提交
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        this.manager = manager
        try {
            // The private flags mDismissed and mShownByMe are set before adding; if a field is
            // missing or inaccessible, only the stack trace is printed and the transaction still
            // runs.
            val dismissed =
                DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.isAccessible = true
            dismissed[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        try {
            val shown =
                DialogFragment::class.java.getDeclaredField("mShownByMe")
            shown.isAccessible = true
            shown[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // commitAllowingStateLoss allows the add after the host has saved its state, where commit
        // would throw IllegalStateException.
        ft.commitAllowingStateLoss()
    }

    override fun dismiss() {
        // A dialog restored by the system was not shown through showAllowingStateLoss: it is
        // removed through the manager it is attached to. Never shown, nothing happens.
        val ft = (manager ?: if (isAdded) parentFragmentManager else null)?.beginTransaction()
        ft?.remove(this)
        ft?.commitAllowingStateLoss()
    }

    /**
     * Subclasses can return false to skip the TranslationUtil pass.
     */
    protected open fun autoTranslate(): Boolean {
        return true
    }
}
