/*
 * Loads and shows a single interstitial ad through the Google Mobile Ads SDK and passes its
 * lifecycle on to a BaseAd.RewardedListener. loadAd sends a request only when the context is an
 * Activity. On success it stores the ad and attaches full-screen callbacks before it reports
 * onAdLoaded. showAd goes through isReady. Dismissal or a failed load clears the stored ad, so
 * loadAd must succeed again before the next show.
 */
package unnamed

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdController(
    context: Context, private val rewardedListener: BaseAd.RewardedListener,
    private val adUnitId: String
) : BaseAd(context, rewardedListener) {
    /**
     * Holds the loaded ad. While this is null, nothing can be shown until the next successful
     * load.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun loadAd() {
        if (context is Activity) {
            InterstitialAd.load(
                context, adUnitId, AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        this@InterstitialAdController.interstitialAd = interstitialAd

                        // The content callback is attached before onAdLoaded is reported, so a
                        // listener that shows the ad at once still receives click, impression and
                        // dismiss events.
                        this@InterstitialAdController.interstitialAd?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdClicked() {
                                    super.onAdClicked()
                                    rewardedListener.onAdClicked()
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent()
                                    // Cleared on dismissal because the same interstitial is not
                                    // shown twice. isReady then returns false until a new ad
                                    // loads.
                                    this@InterstitialAdController.interstitialAd = null
                                    rewardedListener.onAdClosed()
                                }

                                override fun onAdImpression() {
                                    super.onAdImpression()
                                    rewardedListener.onAdShowed()
                                }
                            }

                        rewardedListener.onAdLoaded()
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        this@InterstitialAdController.interstitialAd = null
                        rewardedListener.onAdFailedToLoad()
                    }
                }
            )
        } else {
            // With a non-Activity context no request is sent and failure is reported at once,
            // which matches isReady, since it also requires an Activity.
            rewardedListener.onAdFailedToLoad()
        }
    }

    override fun showAd() {
        // The cast to Activity is guarded by isReady, which checks both that an ad is stored and
        // that the context is an Activity.
        if (isReady()) interstitialAd?.show(context as Activity)
    }

    override fun isReady(): Boolean {
        return interstitialAd != null && context is Activity
    }

    override fun clearAd() {
        interstitialAd = null
    }
}
