/*
 * Sizes an image view so that its height is its width times a ratio taken from the layout's
 * attributes.
 */
package io.sa.moviesfree.view.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import io.sa.moviesfree.R

/** An image view whose height follows its width: height = width * heightRatio. */
class ImageViewRatio @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val heightRatio: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewRatio)
        // Defaults to 1.5 when the layout sets no heightRatio.
        heightRatio = a.getFloat(R.styleable.ImageViewRatio_heightRatio, 1.5f)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Ignores the incoming height spec. For example, a width of 200 px with the default ratio
        // gives a height of 300 px.
        setMeasuredDimension(width, (width * heightRatio).toInt())
    }
}
