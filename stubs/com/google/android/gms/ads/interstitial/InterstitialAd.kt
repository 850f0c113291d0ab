/*
 * Stand-in (stubs/) for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd.
 * A load serves a plain ad unless told to report no fill ([noFill]); nothing is paid for. show()
 * puts the ad in a full-screen dialog over the activity: shown, it reports its impression; a tap
 * on it reports a click; closing the dialog reports the dismissal.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor(private val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(TextView(activity).apply {
                text = "Ad ($adUnitId)"
                setOnClickListener { fullScreenContentCallback?.onAdClicked() }
            })
            setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
            show()
        }
        fullScreenContentCallback?.onAdImpression()
    }

    companion object {
        /** When set, every load answers "no fill". */
        @JvmStatic
        var noFill = false

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            if (noFill) callback.onAdFailedToLoad(LoadAdError("No fill"))
            else callback.onAdLoaded(InterstitialAd(adUnitId))
        }
    }
}
