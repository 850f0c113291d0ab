package unnamed

import android.app.Activity
import java.util.concurrent.Executor

interface AdLoader {
    fun loadAd(listener: AdCallback<Ad>)
    fun showAd(activity: Activity, executor: Executor, callback: AdCallback<Ad>)
}
