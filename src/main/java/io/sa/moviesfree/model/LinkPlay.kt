package io.sa.moviesfree.model

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.Serializable

/**
 * A link to play an episode: an embed page ([isEmbed]) or a playable stream ([isDirect]).
 */
class LinkPlay(
    var url: String,
    var label: String,
    var width: Int = 0,
    var height: Int = 0,
    var title: String? = null,
    var server: String? = null,
    var cookie: String? = null,
    var language: String? = null,
    var isEmbed: Boolean = false,
    var isDirect: Boolean = false,
    var quality: String = "",
    var referer: String = "",
    var origin: String = "",
    var range: String = "",
    var isIframe: Boolean = false,
    var isExtractor: Boolean = false,
    var isGooglePlayer: Boolean = false,
    var isGrouped: Boolean = false,
    var errored: Boolean = false
) : Serializable {

    @Transient
    private var score = -1

    /** Probes the link: 100 when it answers with a playable body, 0 when it fails. */
    fun check() {
        score = try {
            val request = Request.Builder().url(url).head()
            if (referer.isNotEmpty()) request.header("Referer", referer)
            OkHttpClient().newCall(request.build()).execute().use { if (it.isSuccessful) 100 else 0 }
        } catch (e: Exception) {
            0
        }
    }

    /** The result of the last [check], -1 before any. */
    fun getScore(): Int = score

    override fun toString() = "LinkPlay($url, $label, direct=$isDirect)"
}
