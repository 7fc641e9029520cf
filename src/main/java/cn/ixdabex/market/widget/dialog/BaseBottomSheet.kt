/*
 * Base class for bottom-sheet dialog fragments whose view is inflated from a layout id and bound
 * by reflection to the ViewBinding type the subclass passes in. onCreate applies the sheet style,
 * onCreateView inflates the layout and fills mBinding, and onCreateDialog adds a show listener
 * that adjusts the BottomSheetBehavior. mBinding can only be read from onCreateView onward.
 */
package cn.ixdabex.market.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import cn.ixdabex.market.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.lang.reflect.ParameterizedType

abstract class BaseBottomSheet<VB : ViewBinding>(private val layoutId: Int) : BottomSheetDialogFragment(),
    View.OnClickListener {
    protected lateinit var mBinding: VB

    fun getStyleRes(): Int {
        return R.style.BottomSheetDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, getStyleRes())
    }

    // 通过泛型参数反射调用 ViewBinding 的 bind 方法
    private fun initViewBinding(view: View): VB {
        val superClass = javaClass.genericSuperclass
        // Only the direct superclass's type argument is read. For example, class X :
        // BaseBottomSheet<XBinding>(R.layout.x) resolves to XBinding, but a generic class in
        // between would make the cast fail.
        val clazz = (superClass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val method = clazz.getMethod("bind", View::class.java)
        // bind is static on generated bindings, so it is invoked with a null receiver.
        return method.invoke(null, view) as VB
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view inflated from layoutId is wrapped by the binding and its root is returned.
        val view = inflater.inflate(layoutId, container, false)
        mBinding = initViewBinding(view)
        return mBinding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog is BottomSheetDialog) {
            // The design_bottom_sheet container can only be found once the dialog is showing, so
            // the behavior is adjusted in the show listener.
            dialog.setOnShowListener {
                val parentLayout =
                    dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                if (null != parentLayout) {
                    val behavior = BottomSheetBehavior.from(parentLayout)
                    // When defaultCollapse() returns true, the sheet opens expanded instead of in
                    // the behavior's default state.
                    if (this.defaultCollapse()) {
                        behavior.state =
                            BottomSheetBehavior.STATE_EXPANDED
                    }
                    // If dragging is turned off, the sheet cannot be swiped down to close.
                    if (!this.canTouchClose()) {
                        behavior.isDraggable = false
                    }
                }
            }
        }
        return dialog
    }

    fun show(manager: FragmentManager) {
        // The class name is used as the fragment tag.
        show(manager, javaClass.name)
    }

    open fun canTouchClose(): Boolean {
        return true
    }

    fun defaultCollapse(): Boolean {
        return false
    }
}
