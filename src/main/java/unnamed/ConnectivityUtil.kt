/*
 * Reads the user's settings from AppPrefs' preferences and the device's active network from
 * ConnectivityManager. Each getter falls back to its default when the preferences or the
 * application context are null. Writes use apply, which stores them in the background.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.downloadmanager.wrapper.DownloadProvider

/** The user's settings and the device's network state. */
object ConnectivityUtil {

    /**
     * This is read on each access, so preferences set after this object is first used are still
     * seen.
     */
    private val prefs get() = AppPrefs.prefs

    private fun bool(key: String, default: Boolean) = prefs?.getBoolean(key, default) ?: default

    private fun string(key: String, default: String) = prefs?.getString(key, default) ?: default

    @Suppress("DEPRECATION")
    private fun activeNetwork() =
        (App.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = activeNetwork()?.isConnected == true

    fun isOnline(): Boolean = isConnected()

    @Suppress("DEPRECATION")
    fun isWifi(): Boolean = activeNetwork()?.type == ConnectivityManager.TYPE_WIFI

    /** "wifi", "mobile" or "none", sent to the settings service. */
    fun getNetworkState(): String = when {
        // Connection is checked before the network type, so a Wi-Fi network that is not yet
        // connected reports "none", not "wifi".
        !isConnected() -> "none"
        isWifi() -> "wifi"
        else -> "mobile"
    }

    fun isExtraSourcesEnabled() = bool("extra_sources", true)

    /**
     * valueOf throws IllegalArgumentException when the stored text names no AnimeSource.
     */
    fun getSelectedSource(): AnimeSource = AnimeSource.valueOf(string("selected_source", AnimeSource.THEMOVIEDB.name))

    fun languageCode(): String = string("language", "es")

    /**
     * With no setting stored, the first declared provider is used.
     */
    fun getDownloadProvider(): DownloadProvider =
        DownloadProvider.valueOf(string("download_provider", DownloadProvider.values()[0].name))

    fun setDownloadProvider(provider: DownloadProvider) {
        prefs?.edit()?.putString("download_provider", provider.name)?.apply()
    }

    /** Purchases are not made in this build: the user is not premium unless the setting says so. */
    fun isPremium() = bool("premium", false)

    fun isAdFree() = isPremium()

    fun canRemoveAds() = !isPremium()

    fun getUserId(): String = string("user_id", "")

    fun markSynced(date: String) {
        prefs?.edit()?.putString("last_sync", date)?.apply()
    }

    fun isContentEnabled() = bool("content_enabled", true)

    fun isContentAllowed() = bool("content_allowed", true)

    fun getAppId(): String = App.context?.packageName ?: ""
}
