package io.sa.moviesfree.ads

import android.content.Context
import unnamed.Logger

/**
 * A rewarded ad. No ad network is reached from this build: [load] fills the ad at once (unless
 * [reportNoFill] is set) and [show] only records that the ad was shown; nothing is paid for.
 */
class XyzInterstitial(private val context: Context) {

    companion object {
        /** When set, loads report no fill. */
        @Volatile
        var reportNoFill = false
    }

    private var adUnitId = ""

    private var loaded = false

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun load() {
        loaded = !reportNoFill
        Logger.debug("XyzInterstitial", if (loaded) "loaded $adUnitId" else "no fill $adUnitId")
    }

    fun isLoaded(): Boolean = loaded

    fun show() {
        if (!loaded) return
        loaded = false
        Logger.debug("XyzInterstitial", "show $adUnitId")
    }
}
