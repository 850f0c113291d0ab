/*
 * Stand-in (stubs/) for Google Mobile Ads' com.google.android.gms.ads.AdRequest, whose SDK is not
 * served here: a request carries nothing.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
