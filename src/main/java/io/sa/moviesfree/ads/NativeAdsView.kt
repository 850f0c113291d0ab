package io.sa.moviesfree.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import io.sa.moviesfree.R

/**
 * A native ad slot, with an optional "remove ads" line. The ad service behind it is not part of
 * this build: a loaded ad shows a plain placeholder.
 */
class NativeAdsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var textRemoveAds = ""
    private var showRemoveAd = false
    private var bannerConfig = ""

    init {
        orientation = VERTICAL
    }

    fun setTextRemoveAds(text: String) {
        textRemoveAds = text
    }

    fun setShowRemoveAd(show: Boolean) {
        showRemoveAd = show
    }

    /** The banner to show in place of a native ad that fails to load. */
    fun setConfigBannerWhenNativeFail(bannerConfig: String) {
        this.bannerConfig = bannerConfig
    }

    fun load() {
        removeAllViews()
        addView(TextView(context).apply {
            setText(R.string.ad)
            setBackgroundColor(Color.parseColor("#FFF59D"))
            height = (120 * resources.displayMetrics.density).toInt()
        })
        if (showRemoveAd) {
            addView(TextView(context).apply { text = textRemoveAds })
        }
        visibility = VISIBLE
    }
}
