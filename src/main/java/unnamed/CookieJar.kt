package unnamed

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Provides policy and persistence for HTTP cookies.
 */
interface CookieJar {
    /**
     * Saves the cookies received in a response from the specified URL.
     */
    fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>): Unit

    /** Returns cookies to be included in a HTTP request for the specified URL. */
    fun loadForRequest(url: HttpUrl): List<Cookie>

    /**
     * One shared stateless instance; requests get no cookies and received ones are discarded.
     */
    companion object {
        /** A cookie jar that never returns and never stores cookies. */
        @JvmField
        val NoCookies: CookieJar = EmptyCookieJar()

        class EmptyCookieJar : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return emptyList()
            }

            // Received cookies are dropped, so loadForRequest always returns empty.
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            }
        }
    }
}
