package io.sa.moviesfree.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import io.sa.moviesfree.R

/**
 * An interactive ad slot. The ad service behind it is not part of this build: a loaded ad shows a
 * plain placeholder.
 */
class InteractiveAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Loads (when [enabled]) the ad [adId] into this slot. */
    fun loadAd(enabled: Boolean, adId: String) {
        if (enabled && childCount == 0) {
            addView(TextView(context).apply {
                setText(R.string.ad)
                setBackgroundColor(Color.parseColor("#FFF59D"))
            })
        }
    }
}
