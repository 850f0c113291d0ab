/*
 * Stand-in (stubs/) for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback:
 * what a shown full-screen ad reports.
 */
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdImpression() {}
}
