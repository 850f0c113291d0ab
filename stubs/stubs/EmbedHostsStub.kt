/*
 * Stand-in (stubs/): the embed hosts the extractors read, computed from the Catalogue (an embed id
 * is a title's slug, or "{slug}-{s}x{e}" for an episode):
 * - any host of the shared shape: ".../e/{id}" is a player page with a <source> and a file:"..." entry;
 * - Evoload: ".../e/{code}" holds the captcha pass, "POST /SecurePlayer" {code, pass} gives the sources;
 * - Uptostream: "/api/streaming/source/get?file_code=" gives the script of a Spanish (720) and an
 *   English (1080) source, ".../iframe/{id}" offers one subtitle track in the title's language;
 * - hls.hdv.fun: ".../imdb/{imdbId}" is a player page of the title with that IMDb id.
 */
package stubs

import org.json.JSONObject
import unnamed.AppPrefs

object EmbedHostsStub {

    /** A host of the shared shape, named [name]; returns its base URL. */
    fun serveEmbeds(name: String = "embeds"): String = StubServer.serve(name) { req ->
        titleOf(req.path.substringAfter("/e/", ""))?.let { player(req.path.substringAfter("/e/")) } ?: notFound()
    }

    fun serveEvoload(): String = StubServer.serveSetting("url_evoload") { req ->
        val base = "http://" + req.header("Host")
        if (req.method == "POST" && req.path == "/SecurePlayer") {
            val body = JSONObject(req.body)
            val code = body.optString("code")
            if (titleOf(code) == null || body.optString("pass") != "pass-$code") return@serveSetting json(JSONObject())
            json(JSONObject().put("premium", JSONObject().put("backup", JSONObject()
                .put("encoded_src", "$base/stream/$code/480.mp4").put("original_src", "$base/stream/$code/720.mp4"))))
        } else {
            val code = req.path.substringAfter("/e/", "")
            if (titleOf(code) == null) notFound() else StubResponse("<div id=\"captcha_pass\" value=\"pass-$code\"></div>")
        }
    }

    fun serveUptostream(): String = StubServer.serveSetting("url_uptostream") { req ->
        val base = "http://" + req.header("Host")
        if (req.path == "/api/streaming/source/get") {
            val id = req.query["file_code"] ?: ""
            if (titleOf(id) == null) return@serveSetting notFound()
            val sources = "let sources = [{src: '$base/stream/$id/720.mp4', res: '720', lang: 'spa'}," +
                " {src: '$base/stream/$id/1080.mp4', res: '1080', lang: 'eng'}];"
            json(JSONObject().put("data", JSONObject().put("sources", sources)))
        } else {
            val id = req.path.substringAfter("/iframe/", "")
            val title = titleOf(id) ?: return@serveSetting notFound()
            val lang = mapOf("es" to "spa", "en" to "eng")[title.language] ?: title.language
            StubResponse("<video><track kind=\"subtitles\" srclang=\"$lang\" src=\"/subs/$id.$lang.vtt\"></video>")
        }
    }

    /** The setting keeps the host's name in its path ("{base}/hls.hdv.fun"), which AnimeLoader.dispatchLink routes by. */
    fun serveHlsHdv(): String = StubServer.serve("hls_hdv") { req ->
        val title = Catalogue.titles.firstOrNull { it.imdbId.isNotEmpty() && it.imdbId == req.path.substringAfter("/imdb/", "") }
        if (title == null) notFound() else player(title.slug)
    }.let { "$it/hls.hdv.fun" }.also { AppPrefs.prefs?.edit()?.putString("url_hls_hdv", it)?.commit() }

    private fun titleOf(id: String) = Catalogue.titles.firstOrNull { it.slug == id || it.slug == id.substringBeforeLast('-') }

    private fun player(id: String) = StubResponse(
        "<video id=\"player\"><source src=\"/stream/$id/720.mp4\" type=\"video/mp4\"></video>" +
            "<script>player.setup({sources: [{file:\"/stream/$id/index.m3u8\"}]});</script>"
    )
}
