/*
 * Stand-in (stubs/): the sites of Cuevana, Pelisgratis, Pelisgratishd, Repelis24 and Miradetodo,
 * and the player hosts their pages embed, which can't be reached here. Every page is computed from
 * the Catalogue and the request, in the shape the site's loader reads.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object SitesPart1Stub {
    /**
     * The nonce is fixed here, unlike WordPress, whose nonces expire over time and differ per
     * user. The dooplay live search below answers an empty object to any request that does not
     * carry this exact value.
     */
    private const val NONCE = "5f1e0c9a"
    private const val TOKEN = "csrf-3b7d"

    /** A page path's slug, or an episode's "slug-SxE". */
    private val EPISODE = Regex("^(.+)-(\\d+)x(\\d+)$")

    private fun page(body: String) = StubResponse("<html><body>\n$body\n</body></html>")

    private fun seg(path: String, i: Int) = path.trim('/').split('/').getOrNull(i) ?: ""

    private fun titleOf(segment: String): StubTitle? =
        Catalogue.find(EPISODE.find(segment)?.groupValues?.get(1) ?: segment)

    private fun slugOf(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /** Every episode of a series as (season, number). */
    private fun StubTitle.episodes() = seasons.withIndex().flatMap { (i, n) -> (1..n).map { i + 1 to it } }

    private fun video(pb: String, id: String) = page("<video src=\"$pb/media/$id.mp4\"></video>")

    private fun b64(text: String, urlSafe: Boolean = false) =
        (if (urlSafe) Base64.getUrlEncoder() else Base64.getEncoder()).encodeToString(text.toByteArray())

    /** The live-search settings script of the dooplay sites' home pages. */
    private fun gonza(base: String) =
        "<script>var dtGonza = {\"api\":\"$base/wp-json/dooplay/search/\",\"nonce\":\"$NONCE\",\"area\":\".live-search\"};</script>"

    /** The dooplay live search: one entry per title, keyed by its id. */
    private fun search(req: StubRequest, base: String, filter: (StubTitle) -> Boolean = { true }, name: (StubTitle) -> String = { it.title }): StubResponse {
        val out = JSONObject()
        if (req.query["nonce"] != NONCE) return json(out)
        Catalogue.search(req.query["keyword"] ?: "").filter(filter).forEach {
            out.put(it.id, JSONObject().put("title", name(it)).put("url", "$base/${if (it.isMovie) "pelicula" else "serie"}/${it.slug}/")
                .put("img", "$base/img/${it.slug}.jpg").put("extra", JSONObject().put("date", it.year)))
        }
        return json(out)
    }

    // ---- Cuevana: CSRF-token search answering HTML fragments, seasons, Base64 player tabs ----

    lateinit var cuevana: String

    fun installCuevana(): String = StubServer.serveSetting("url_CUEVANA") { req ->
        val t = titleOf(seg(req.path, 1))
        when {
            req.path == "/" -> page("<meta name=\"csrf-token\" content=\"$TOKEN\">")
            req.path == "/search" -> if (req.form["_token"] != TOKEN) StubResponse("token mismatch", 419) else {
                val (movies, series) = Catalogue.search(req.form["q"] ?: "").partition { it.isMovie }
                json(JSONObject().put("movies", JSONArray(movies.map {
                    "<a href=\"$cuevana/pelicula/${it.slug}\"><div class=\"item-detail\">${it.title}</div><span class=\"year\">${it.year}</span></a>"
                })).put("series", JSONArray(series.map {
                    "<a href=\"$cuevana/serie/${it.slug}\"><div class=\"item-detail\">${it.title}</div></a>"
                })))
            }
            t == null -> notFound()
            req.path.startsWith("/serie/") -> page("<div class=\"content\">${t.overview} ${t.year}</div>\n" +
                t.seasons.indices.joinToString("\n") { s ->
                    "<div class=\"item-season\"><h3>Temporada ${s + 1}</h3>" + (1..t.seasons[s]).joinToString("") {
                        "<a href=\"$cuevana/episodio/${t.slug}-${s + 1}x$it\">Episodio $it</a>"
                    } + (if (t.trailers.isEmpty()) "" else "<a href=\"$cuevana/trailer/${t.slug}\">Tráiler</a>") + "</div>"
                })
            req.path.startsWith("/pelicula/") || req.path.startsWith("/episodio/") -> page("<div class=\"tabs-video\"><ul>" +
                t.servers.joinToString("") {
                    "<li data-player-video=\"${b64("$cuevana/embed/${slugOf(it)}/${seg(req.path, 1)}")}\">${t.language}</li>"
                } + "</ul></div>")
            req.path.startsWith("/embed/") -> video(cuevana, seg(req.path, 2))
            else -> notFound()
        }
    }.also { cuevana = it }

    // ---- Pelisgratis: films only, language options posted to a player whose servers decode at its origin ----

    lateinit var pelisgratis: String
    lateinit var pelisgratisPlayer: String

    fun installPelisgratis(): String {
        pelisgratisPlayer = StubServer.serve("pelisgratis_player") { req ->
            when {
                req.path.startsWith("/embed/decode") -> StubResponse("$pelisgratisPlayer/e/${req.form["streaming"]}", contentType = "text/plain")
                req.path.startsWith("/embed/") -> titleOf(seg(req.path, 1).substringBefore('.'))?.let { t ->
                    page(t.servers.withIndex().joinToString("\n") { (i, s) ->
                        "<a id=\"servers\" data-embed=\"${seg(req.path, 1)}.$i\"><span>$s</span></a>"
                    })
                } ?: notFound()
                req.path.startsWith("/e/") -> video(pelisgratisPlayer, seg(req.path, 1))
                else -> notFound()
            }
        }
        return StubServer.serveSetting("url_PELISGRATIS") { req ->
            val t = titleOf(seg(req.path, 1))
            when {
                req.path == "/" -> page(gonza(pelisgratis))
                req.path.startsWith("/wp-json/dooplay/search") -> search(req, pelisgratis, { it.isMovie })
                req.path == "/wp-content/player/ajax.php" ->
                    page("<div class=\"player\"><iframe class=\"embed\" src='$pelisgratisPlayer/embed/${req.form["url"]}' frameborder=\"0\"></iframe></div>")
                t == null || !t.isMovie -> notFound()
                req.path.startsWith("/pelicula/") -> page(
                    "<script>var reproductor_url = \"$pelisgratis/wp-content/player/ajax.php\";</script>\n" +
                        "<div class=\"information\"><h2>${t.title}</h2></div>\n<ul class=\"list-option\">" +
                        (t.trailers.map { "trailer" to it.first } + (t.language to "${t.slug}.${t.language}")).joinToString("") { (lang, href) ->
                            "<div class=\"dropdown\"><div class=\"dropdown-menu\" aria-labelledby=\"$lang\"><a data-href=\"$href\">$lang</a></div></div>"
                        } + "</ul>")
                else -> notFound()
            }
        }.also { pelisgratis = it }
    }

    // ---- Pelisgratishd and Repelis24: dooplay sites, player options resolved on a player host ----

    /**
     * The player host of a dooplay site: its embed page lists the title's servers for one language,
     * each server once as an onclick link (/playerdir/ for even ones, an r.php hash for odd ones)
     * and once as a data-embed hash for /edge-data/ (an iframe page for even ones, a location.href
     * script for odd ones).
     */
    private fun dooplayPlayer(name: String): String {
        lateinit var pb: String
        pb = StubServer.serve(name) { req ->
            val id = seg(req.path, 1)
            when {
                req.path.startsWith("/embed/") -> titleOf(id.substringBefore('_'))?.let { t ->
                    page("<div class=\"SelectLangDisp\"><ul><li class=\"select\" onclick=\"showPlayer(1)\"><span class=\"title\">${t.language}</span></li></ul></div>\n" +
                        "<div class=\"Player1 embed\"><ul>" + t.servers.withIndex().joinToString("") { (i, s) ->
                            val link = if (i % 2 == 0) "/playerdir/$id-$i?ref=1" else "$pb/player.php?h=$id-$i&ref=1"
                            "<li id=\"servers\" onclick=\"go_to_player('$link')\"><span class=\"serverx\">$s</span></li>"
                        } + "</ul>" + t.servers.withIndex().joinToString("") { (i, s) ->
                            "<a id=\"servers\" data-embed=\"$id-$i\"><span class=\"serverx\">$s</span></a>"
                        } + "</div>")
                } ?: notFound()
                req.path.startsWith("/playdir/") -> redirect("$pb/v/$id")
                req.path == "/r.php" -> redirect("$pb/v/${req.form["h"]}")
                req.path.startsWith("/edge-data") -> StubResponse("/edge/${req.form["streaming"]}", contentType = "text/plain")
                req.path.startsWith("/edge/") -> if (id.substringAfterLast('-').toInt() % 2 == 0) page("<iframe src=\"$pb/e/$id\"></iframe>")
                    else page("<script>location.href = \"/go/$id\";</script>")
                req.path.startsWith("/go/") -> page("<iframe src=\"$pb/e/$id\"></iframe>")
                req.path.startsWith("/v/") || req.path.startsWith("/e/") -> video(pb, id)
                else -> notFound()
            }
        }
        return pb
    }

    /** A dooplay title page: synopsis, genres, a series' episode list or a film's player options. */
    private fun dooplayPage(base: String, t: StubTitle, segment: String): StubResponse {
        val episode = EPISODE.find(segment)
        fun options(post: String, type: String) = (if (t.trailers.isEmpty()) listOf("1") else listOf("trailer", "1")).joinToString("") {
            "<li class=\"dooplay_player_option\" data-type=\"$type\" data-post=\"$post\" data-nume=\"$it\">${t.language}</li>"
        }
        if (episode != null) return page("<ul class=\"options\">" + options("${t.id}_${episode.groupValues[2]}x${episode.groupValues[3]}", "tv") + "</ul>")
        return page("<h1>${t.title}</h1><div class=\"sinopsisIn\"><p>${t.overview}</p></div>\n" +
            "<div class=\"genrslist\">" + t.genres.joinToString("") { "<a href=\"$base/genero/${slugOf(it)}/\">$it</a>" } + "</div>\n" +
            if (t.isMovie) "<span class=\"runtime\"></span><ul class=\"options\">" + options(t.id, "movie") + "</ul>"
            else "<ul class=\"episodios\">" + t.episodes().joinToString("") { (s, e) ->
                "<li><div class=\"numerando\">$s - $e</div><div class=\"episodiotitle\"><a href=\"$base/episodio/${t.slug}-${s}x$e/\">${t.title} $s x $e</a></div></li>"
            } + "</ul>")
    }

    lateinit var pelisgratishd: String
    lateinit var pelisgratishdPlayer: String

    fun installPelisgratishd(): String {
        pelisgratishdPlayer = dooplayPlayer("pelisgratishd_player")
        return StubServer.serveSetting("url_PELISTGRATISHD") { req ->
            val base = pelisgratishd
            val t = titleOf(seg(req.path, 1))
            when {
                req.path == "/" -> page(gonza(base) + "\n<ul class=\"menu\"><li class=\"menu-item\"><a href=\"$base/peliculas/\">Peliculas</a></li>" +
                    "<li class=\"menu-item\"><a href=\"$base/series/\">Series</a></li>" +
                    Catalogue.titles.flatMap { it.genres }.distinct().joinToString("") { "<li class=\"menu-item\"><a href=\"$base/genero/${slugOf(it)}/\">$it</a></li>" } +
                    Catalogue.titles.map { it.year }.distinct().joinToString("") { "<li class=\"menu-item\"><a href=\"$base/lanzamiento/$it/\">$it</a></li>" } + "</ul>")
                req.path.startsWith("/wp-json/dooplay/search") -> search(req, base)
                req.path == "/wp-admin/admin-ajax.php" -> json(JSONObject().put("type", "iframe")
                    .put("embed_url", "$pelisgratishdPlayer/embeds/${req.form["post"]}/${req.form["type"]}/${req.form["nume"]}"))
                req.path.startsWith("/genero/") -> page(Catalogue.titles.filter { g -> g.genres.any { slugOf(it) == seg(req.path, 1) } }.joinToString("\n") {
                    "<article class=\"item ${if (it.isMovie) "movies" else "tvshows"}\"><div class=\"poster\"><img src=\"$base/img/${it.slug}.jpg\"></div>" +
                        "<div class=\"data\"><h3><a href=\"$base/${if (it.isMovie) "pelicula" else "serie"}/${it.slug}/\">${it.title}</a></h3><span>${it.year}</span></div></article>"
                })
                t == null -> notFound()
                else -> dooplayPage(base, t, seg(req.path, 1))
            }
        }.also { pelisgratishd = it }
    }

    lateinit var repelis24: String
    lateinit var repelis24Player: String

    fun installRepelis24(): String {
        repelis24Player = dooplayPlayer("repelis24_player")
        return StubServer.serveSetting("url_REPELIS24") { req ->
            val t = titleOf(seg(req.path, 1))
            when {
                req.path == "/" -> page(gonza(repelis24))
                req.path.startsWith("/wp-json/dooplay/search") -> search(req, repelis24) { "${it.title} (${it.year})" }
                req.path == "/wp-admin/admin-ajax.php" -> req.form.let {
                    page("<iframe class='metaframe rptss' src='$repelis24Player/embed/${it["post"]}/${it["type"]}/${it["nume"]}' frameborder='0'></iframe>")
                }
                t == null -> notFound()
                else -> dooplayPage(repelis24, t, seg(req.path, 1))
            }
        }.also { repelis24 = it }
    }

    // ---- Miradetodo: player pages whose server links carry a Base64 URL or an id of an iframe or sources page ----

    lateinit var miradetodo: String
    lateinit var miradetodoPlayer: String

    fun installMiradetodo(): String {
        miradetodoPlayer = StubServer.serve("miradetodo_player") { req ->
            val pb = miradetodoPlayer
            val id = req.query["id"] ?: ""
            when {
                req.path.startsWith("/player/") -> titleOf(seg(req.path, 1))?.let { t ->
                    page("<nav class=\"nav\">" + t.servers.withIndex().joinToString("") { (i, s) ->
                        val key = "${seg(req.path, 1)}-$i"
                        val ref = listOf(b64("$pb/e/$key", true), "!$key", "${seg(req.path, 1)}/$i")[i % 3]
                        "<a href=\"$pb/play.php?id=$ref&amp;sub=0\">$s</a>"
                    } + "</nav>")
                } ?: notFound()
                req.path == "/play.php" && id.startsWith("!") -> page("<iframe src=\"$pb/e/${id.substring(1)}\"></iframe>")
                req.path == "/play.php" -> page("<script>player.setup({sources: [{file:\"$pb/media/$id-720.mp4\",label:\"720p\",type:\"video/mp4\"}," +
                    "{file:\"$pb/media/$id-360.mp4\",label:\"360p\",type:\"video/mp4\"}]});</script>")
                req.path.startsWith("/e/") -> video(pb, seg(req.path, 1))
                else -> notFound()
            }
        }
        return StubServer.serveSetting("url_MIRADETODO") { req ->
            val base = miradetodo
            val t = titleOf(seg(req.path, 1))
            fun players(key: String) = "<div class=\"player_nav\"><ul><li><a href=\"#option-1\">${t?.language}</a></li></ul></div>" +
                "<div class=\"movieplay\"><iframe data-lazy-src=\"$miradetodoPlayer/player/$key/1\"></iframe></div>"
            when {
                req.path == "/" -> page(Catalogue.search(req.query["s"] ?: "").joinToString("\n") {
                    "<div class=\"item\"><a href=\"$base/${if (it.isMovie) "peliculas" else "series"}/${it.slug}/\"></a>" +
                        "<h2>${it.title} (${it.year})</h2><span class=\"year\">${it.year}</span></div>"
                })
                t == null -> notFound()
                req.path.startsWith("/peliculas/") -> page("<h1><i itemprop=\"name\">${t.title}</i></h1>" + players(t.slug))
                req.path.startsWith("/series/") -> page("<h1><span itemprop=\"name\">${t.title}</span></h1><ul class=\"episodios\">" +
                    t.episodes().joinToString("") { (s, e) ->
                        "<li><div class=\"numerando\">$s x $e</div><a href=\"$base/episodios/${t.slug}-${s}x$e/\">${t.title}</a></li>"
                    } + "</ul>")
                req.path.startsWith("/episodios/") -> page(players(seg(req.path, 1)))
                else -> notFound()
            }
        }.also { miradetodo = it }
    }
}
