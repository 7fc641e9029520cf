// Stand-in for ViewAnimator (com.github.florent37.viewanimator), which no registry serves: the
// rotation that MyProgressDialog runs, done with android's ObjectAnimator.
package com.github.florent37.viewanimator

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Interpolator

class ViewAnimator private constructor(view: View) {
    private val animator = ObjectAnimator().apply { target = view }

    fun rotation(vararg values: Float): ViewAnimator {
        // A second property call replaces the first, so this animator drives one property, while
        // the library runs each property call of a chain as its own animation, all together.
        animator.setPropertyName("rotation")
        animator.setFloatValues(*values)
        return this
    }

    fun interpolator(interpolator: Interpolator): ViewAnimator {
        animator.interpolator = interpolator
        return this
    }

    fun duration(duration: Long): ViewAnimator {
        animator.duration = duration
        return this
    }

    fun repeatMode(mode: Int): ViewAnimator {
        animator.repeatMode = mode
        return this
    }

    fun repeatCount(count: Int): ViewAnimator {
        animator.repeatCount = count
        return this
    }

    fun start(): ViewAnimator {
        animator.start()
        return this
    }

    fun cancel() {
        animator.cancel()
    }

    companion object {
        @JvmStatic
        fun animate(view: View): ViewAnimator = ViewAnimator(view)
    }
}
