package cn.ixdabex.market.util

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object NavigationBarUtil {
    // Android 15 (API 35) 是应用被要求支持 edge-to-edge 的版本
    const val SUPPORT_EDGE_TO_EDGE_VERSION = Build.VERSION_CODES.VANILLA_ICE_CREAM

    /**
     * 当前系统版本是否支持（并已强制执行）Edge-to-Edge 特性
     */
    @JvmField
    val isEdgeToEdgeSupported: Boolean = Build.VERSION.SDK_INT >= SUPPORT_EDGE_TO_EDGE_VERSION

    /**
     * 为 Activity 的根布局应用导航栏间距
     * @param activity 要应用间距的 Activity
     */
    fun applyNavigationBarPadding(activity: Activity) {
        // Below API 35 the layout is left unchanged.
        if (isEdgeToEdgeSupported) {
            // 获取根布局
            activity.window.decorView.findViewById<View>(android.R.id.content)?.let { contentView ->
                applyNavigationBarInsets(contentView)
            }
        }
    }

    /**
     * 应用导航栏间距到指定的 View
     * @param view 要应用间距的 View
     */
    fun applyNavigationBarInsets(view: View) {
        // 保存视图原有的初始 padding 值
        val initialPaddingBottom = view.paddingBottom

        // The bottom padding is based on the value captured before the listener, so repeated inset
        // dispatches don't accumulate. For example, 16 plus a 48 bar gives 64 every time, not 112.
        // The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            // 获取系统栏的间距信息
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 获取底部导航栏高度
            val navigationBarHeight = systemBarsInsets.bottom

            // 在原有 padding 基础上添加导航栏高度
            v.setPadding(
                v.paddingLeft, v.paddingTop, v.paddingRight,
                initialPaddingBottom + navigationBarHeight
            )

            // 返回 WindowInsets 以允许其他监听器处理
            return@setOnApplyWindowInsetsListener insets
        }
    }
}
