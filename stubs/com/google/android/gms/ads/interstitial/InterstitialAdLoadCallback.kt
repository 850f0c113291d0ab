/*
 * Stand-in (stubs/) for Google Mobile Ads'
 * com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback: the answer to a load.
 */
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
