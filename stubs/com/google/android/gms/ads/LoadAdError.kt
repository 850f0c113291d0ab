/*
 * Stand-in (stubs/) for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: why no ad came.
 */
package com.google.android.gms.ads

class LoadAdError(val message: String)
