/*
 * Reads settings from the app's private "app_prefs" SharedPreferences, falling back to each
 * getter's default.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import io.sa.moviesfree.api.AnimeSource

/** The app's remote-configurable settings, kept in SharedPreferences. */
object AppPrefs {
    val instance: AppPrefs get() = this

    /**
     * Null until App.onCreate sets App.context, and until then every getter returns its default.
     * The preferences are fetched again on every read.
     */
    val prefs: SharedPreferences?
        get() = App.context?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean) = prefs?.getBoolean(key, default) ?: default

    private fun string(key: String, default: String) = prefs?.getString(key, default) ?: default

    /** An address the app calls: the setting [key], else [default]. */
    fun url(key: String, default: String): String = string(key, default)

    /**
     * Each stored name must match an AnimeSource constant; otherwise valueOf throws
     * IllegalArgumentException, for example after a constant is renamed.
     */
    fun getExcludedSources(): List<AnimeSource> =
        prefs?.getStringSet("excluded_sources", emptySet()).orEmpty().map { AnimeSource.valueOf(it) }

    fun tmdbApiKey(): String = string("tmdb_api_key", "")

    /**
     * This is the base address ApiProvider reads once, when it is created.
     */
    fun getGetJsonUrl(): String = string("json_url", "https://api.jsonbin.io/v3/b/settings")

    fun isNativeAdsEnabled() = bool("native_ads", false)

    /**
     * The only flag here that defaults to true.
     */
    fun shouldShowRemoveAd() = bool("show_remove_ad", true)

    fun getBannerConfig(): String = string("banner_config", "")

    fun isInteractiveAdEnabled() = bool("interactive_ad", false)

    fun getInteractiveAdKeyword(): String = string("interactive_ad_keyword", "")

    fun getInteractiveAdId(): String = string("interactive_ad_id", "")

    fun isTopBannerEnabled() = bool("top_banner", false)

    fun isBottomBannerEnabled() = bool("bottom_banner", false)

    fun isRewardedEnabled() = bool("rewarded", false)

    fun getRewardedAdId(): String = string("rewarded_ad_id", "")
}
