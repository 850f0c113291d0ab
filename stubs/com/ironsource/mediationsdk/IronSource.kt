/*
 * Stand-in (stubs/) for IronSource's com.ironsource.mediationsdk.IronSource (mediation SDK, not
 * served here). A load makes a plain interstitial ready unless told to report no fill ([noFill]);
 * nothing is paid for. Showing it reports it opened; it is then used up. There is no ad screen
 * here, so a click or a close comes only from whoever plays the user.
 */
package com.ironsource.mediationsdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

object IronSource {
    /** When set, every load answers "no fill". */
    @JvmStatic
    var noFill = false

    private var listener: InterstitialListener? = null
    private var ready = false

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    @JvmStatic
    fun removeInterstitialListener() {
        listener = null
    }

    @JvmStatic
    fun loadInterstitial() {
        ready = !noFill
        if (ready) listener?.onInterstitialAdReady()
        else listener?.onInterstitialAdLoadFailed(IronSourceError(509, "No ads to show"))
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean = ready

    @JvmStatic
    fun showInterstitial(placementName: String) {
        if (!ready) {
            listener?.onInterstitialAdShowFailed(IronSourceError(509, "No ads to show"))
            return
        }
        ready = false
        listener?.onInterstitialAdOpened()
        listener?.onInterstitialAdShowSucceeded()
    }
}
