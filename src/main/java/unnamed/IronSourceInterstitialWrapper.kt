/*
 * Adapts the IronSource interstitial API to the RewardedAdBase listener contract. load registers
 * this object as the SDK's interstitial listener before requesting an ad, so the SDK callbacks for
 * ready, load failure, open, close and click are forwarded to the base class listener. destroy
 * removes that registration, and show displays an ad only when the SDK reports one ready, passing
 * adUnitId.
 */
package unnamed

import android.content.Context
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

class IronSourceInterstitialWrapper(
    context: Context,
    xyzRewardedListener: RewardedAdBase.RewardedListener,
    @JvmField val adUnitId: String
) : RewardedAdBase(context, xyzRewardedListener), InterstitialListener {

    override fun destroy() {
        IronSource.removeInterstitialListener()
    }

    override fun isReady(): Boolean {
        return IronSource.isInterstitialReady()
    }

    override fun load() {
        super.load()
        // The listener is set before loadInterstitial so that the ready or failure callback for
        // this load reaches this object.
        IronSource.setInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override fun show() {
        if (isReady()) IronSource.showInterstitial(adUnitId)
    }

    override fun onInterstitialAdReady() {
        Logger.debug("IronsourceInterstitialWrapper", "onInterstitialAdReady")
        // listener is force-unwrapped in each forwarding callback, so it must be non-null whenever
        // the SDK calls back.
        listener!!.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
        Logger.debug("IronsourceInterstitialWrapper", "onInterstitialAdLoadFailed")
        listener!!.onAdLoadFailed()
    }

    override fun onInterstitialAdOpened() {
        listener!!.onAdShowed()
    }

    override fun onInterstitialAdClosed() {
        listener!!.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(error: IronSourceError?) {
    }

    override fun onInterstitialAdClicked() {
        listener!!.onAdClicked()
    }

    override fun onInterstitialAdShowSucceeded() {
    }
}
