package unnamed

import android.content.Context

/**
 * An ad that is loaded, then shown once, reporting its lifecycle to [listener].
 */
abstract class BaseAd(val context: Context, val listener: RewardedListener) {

    abstract fun loadAd()

    abstract fun showAd()

    abstract fun isReady(): Boolean

    abstract fun clearAd()

    interface RewardedListener {
        fun onAdLoaded()
        fun onAdFailedToLoad()
        fun onAdShowed()
        fun onAdClicked()
        fun onAdClosed()
    }
}
