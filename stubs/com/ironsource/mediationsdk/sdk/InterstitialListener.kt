/*
 * Stand-in (stubs/) for IronSource's com.ironsource.mediationsdk.sdk.InterstitialListener: what an
 * interstitial reports.
 */
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError

interface InterstitialListener {
    fun onInterstitialAdReady()
    fun onInterstitialAdLoadFailed(error: IronSourceError?)
    fun onInterstitialAdOpened()
    fun onInterstitialAdClosed()
    fun onInterstitialAdShowFailed(error: IronSourceError?)
    fun onInterstitialAdClicked()
    fun onInterstitialAdShowSucceeded()
}
