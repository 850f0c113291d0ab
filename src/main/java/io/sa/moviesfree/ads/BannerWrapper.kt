package io.sa.moviesfree.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import io.sa.moviesfree.R

/**
 * A banner ad slot. The ad service behind it is not part of this build: a loaded banner shows a
 * plain placeholder of its size.
 */
class BannerWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class BannerSize(val heightDp: Int) { SMALL(50), LARGE(250) }

    private var size = BannerSize.SMALL
    private var ad: TextView? = null

    fun setSize(size: BannerSize) {
        this.size = size
        ad?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, heightPx())
    }

    /** Loads a banner of the ad configuration [bannerConfig]. */
    fun load(bannerConfig: String) {
        if (ad == null) {
            ad = TextView(context).apply {
                setText(R.string.ad)
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#FFF59D"))
            }
            addView(ad, LayoutParams(LayoutParams.MATCH_PARENT, heightPx()))
        }
    }

    /** Shows the banner once loaded. */
    fun show() {
        visibility = if (ad != null) VISIBLE else GONE
    }

    fun destroy() {
        removeAllViews()
        ad = null
    }

    private fun heightPx() = (size.heightDp * resources.displayMetrics.density).toInt()
}
