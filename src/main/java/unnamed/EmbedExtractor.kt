package unnamed

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.model.LinkPlay
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URL
import org.jsoup.Jsoup

/**
 * The extractor every embed host shares: it reads the embed page (sent with its referer and
 * cookie) and passes its playable sources (`<source src>`, `<video src>` and `file:"..."` entries
 * of .mp4 or .m3u8) to the callback on the main thread. [given] names what the text arguments
 * after the label carry in the calls made to this host, in order.
 */
open class EmbedExtractor(private vararg val given: Given) {

    enum class Given { REFERER, LANGUAGE, QUALITY, COOKIE }

    fun extract(play: LinkPlay, mg: LinkCallback) =
        extract(play.url, play.label, play.referer, play.language, play.quality, play.cookie, mg)

    fun extract(url: String, label: String, mg: LinkCallback) = extractGiven(url, label, emptyList(), mg)

    fun extract(url: String, label: String, arg: String?, mg: LinkCallback) = extractGiven(url, label, listOf(arg), mg)

    fun extract(url: String, label: String, arg: String?, arg2: String?, mg: LinkCallback) =
        extractGiven(url, label, listOf(arg, arg2), mg)

    private fun extractGiven(url: String, label: String, args: List<String?>, mg: LinkCallback) {
        val values = given.zip(args).toMap()
        extract(url, label, values[Given.REFERER] ?: "", values[Given.LANGUAGE], values[Given.QUALITY] ?: "", values[Given.COOKIE], mg)
    }

    /** None found, nothing is passed. The sources carry the embed page as their referer. */
    @SuppressLint("CheckResult")
    fun extract(url: String, label: String, referer: String, language: String?, quality: String, cookie: String?, mg: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            emitter.onNext(findSources(url, readPage(url, referer, cookie)).map {
                LinkPlay(it, label, language = language, isDirect = true, quality = quality, referer = url)
            })
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                if (links.isNotEmpty()) mg.onLinks(links)
            }, { error ->
                Logger.error(Exception(error))
            })
    }

    private fun readPage(url: String, referer: String, cookie: String?): String {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT)
        if (referer.isNotEmpty()) request.header("Referer", referer)
        if (!cookie.isNullOrEmpty()) request.header("Cookie", cookie)
        return client.newCall(request.build()).execute().use { it.body?.string() ?: "" }
    }

    private fun findSources(url: String, html: String): List<String> {
        val document = Jsoup.parse(html)
        val tags = document.select("source[src], video[src]").map { it.attr("src") }
        val files = Regex("file\\s*:\\s*[\"']([^\"']+)").findAll(html).map { it.groupValues[1] }
        return (tags + files).filter { it.contains(Regex("\\.(mp4|m3u8)")) }.map { URL(URL(url), it).toString() }.distinct()
    }

    companion object {
        private val client = OkHttpClient()
    }
}

/** Hosts whose embeds the shared extractor reads, from the setting "extractor_hosts" (none by default). */
object HostRegistry : EmbedExtractor(Given.LANGUAGE) {
    fun isSupported(url: String): Boolean =
        url.host() in AppPrefs.prefs?.getStringSet("extractor_hosts", emptySet()).orEmpty()
}
