package unnamed

import android.content.Context

/**
 * An ad of a mediation SDK, loaded, then shown, reporting its lifecycle to [listener].
 */
abstract class RewardedAdBase(val context: Context, var listener: RewardedListener?) {

    open fun load() {}

    abstract fun show()

    abstract fun isReady(): Boolean

    abstract fun destroy()

    interface RewardedListener {
        fun onAdLoaded()
        fun onAdLoadFailed()
        fun onAdShowed()
        fun onAdClicked()
        fun onAdClosed()
    }
}
