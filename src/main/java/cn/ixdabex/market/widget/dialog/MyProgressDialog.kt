/*
 * Shows a small, transparent, fixed-size dialog whose image spins without stopping while it is
 * visible. The animator is created in onViewCreated and cancelled in onDestroyView, so it lives
 * only as long as the view.
 */
package cn.ixdabex.market.widget.dialog

import android.animation.ValueAnimator
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogProgressBinding
import com.github.florent37.viewanimator.ViewAnimator

class MyProgressDialog : BaseDialog<DialogProgressBinding>() {
    private var viewAnimator: ViewAnimator? = null
    override fun getLayoutId(): Int {
        return R.layout.dialog_progress
    }

    override fun getStyleRes(): Int {
        return R.style.TransparentDialogStyle
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cancelling any earlier animator keeps a recreated view from leaving two rotations
        // running.
        viewAnimator?.cancel()
        // Turns the image one full counter-clockwise circle (0 to -360 degrees) every 1000 ms,
        // restarting from 0 each time, at an even speed.
        viewAnimator = ViewAnimator.animate(mBinding.ivProgress)
                .rotation(0f, -360f)
                .interpolator(LinearInterpolator())
                .duration(1000)
                .repeatMode(ValueAnimator.RESTART)
                .repeatCount(ValueAnimator.INFINITE)
                .start()
    }

    /**
     * The base dialog takes this fixed 100 by 100 size in place of its own default.
     */
    override fun getMySize(): Point {
        return Point(100, 100)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The repeat count is infinite, so without this cancel the animator would keep running
        // after the view is gone.
        viewAnimator?.cancel()
    }
}
