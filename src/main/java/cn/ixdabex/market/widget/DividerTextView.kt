/*
 * A TextView that draws a horizontal divider along its bottom edge, inset from the left and right.
 * The paint colour, stroke width and insets are set once in init from resources and styleable
 * attributes, and onDraw paints the line over the normal text rendering.
 */
package cn.ixdabex.market.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import cn.ixdabex.market.R
import cn.ixdabex.market.util.ViewUtil

class DividerTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {
    private val paint = Paint()
    private var leftPadding = 0  // 分隔线左边距
    private var rightPadding = 0  // 分隔线右边距

    init {
        paint.color = ContextCompat.getColor(context, R.color.divider_color) // 设置分隔线颜色
        paint.strokeWidth = resources.getDimensionPixelOffset(R.dimen.divider_height)
            .toFloat() // 设置分隔线高度
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.DividerTextView, 0, 0)
        // When the dtv_pad_left or dtv_pad_right attribute is missing, that inset defaults to
        // 16dp.
        leftPadding = attributes.getDimensionPixelOffset(
            R.styleable.DividerTextView_dtv_pad_left,
            ViewUtil.dp2px(context, 16)
        )
        rightPadding = attributes.getDimensionPixelOffset(
            R.styleable.DividerTextView_dtv_pad_right,
            ViewUtil.dp2px(context, 16)
        )
        attributes.recycle()
    }

    /**
     * The new stroke width is used the next time the view draws.
     */
    fun setDividerHeight(w: Int) {
        paint.strokeWidth = w.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on y. For example, with a height of 100 and a stroke of 2, y is 98
        // and the line covers 97 to 99, so it stays inside the view.
        val y = height - paint.strokeWidth
        canvas.drawLine(
            leftPadding.toFloat(),
            y,
            (width - rightPadding).toFloat(),
            y,
            paint
        )
    }
}
