/*
 * Stand-in (stubs/): the sites PeliculaOnlineHd, Pelis28 (with its pelisflix player), Pelispluss
 * and ArtemisMovie, which can't be reached here. Each answer is computed from the Catalogue and
 * the request, in the shape the site's loader reads; serve*() starts the site and points its
 * setting ("url_<SOURCE>") at it.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object SitesPart2Stub {
    fun servePeliculaOnlineHd(): String = StubServer.serveSetting("url_PELICULAONLINEHD") { req ->
        val base = base(req)
        val path = req.path.trim('/').split('/')
        when {
            req.path == "/" -> page(Catalogue.search(req.query["s"].orEmpty()).joinToString("") { t ->
                val url = "$base/${if (t.isMovie) "peliculas" else "series"}/${t.slug}/"
                "<div class=\"result-item\"><article><a href=\"$url\"><img src=\"\"></a><div class=\"details\">" +
                    "<div class=\"title\"><a href=\"$url\">${esc(t.title)}</a></div>" +
                    "<div class=\"meta\"><span class=\"year\">${t.year}</span></div></div></article></div>"
            })
            path[0] in setOf("peliculas", "series") && path.size == 2 -> Catalogue.find(path[1])?.let { t ->
                // The titles label, then the player options (the trailer first, when the title has one).
                val type = if (t.isMovie) "movie" else "tv"
                val numes = (if (t.trailers.isEmpty()) emptyList() else listOf("trailer")) + t.servers.indices.map { "${it + 1}" }
                page("<h1>${esc(t.title)}</h1><div class=\"custom_fields\"><b class=\"variante\">Títulos<span class=\"valor\">" +
                    "${esc(t.title)} | ${esc(t.originalTitle)}</span></b></div><ul id=\"playeroptionsul\">" +
                    numes.joinToString("") { "<li class=\"dooplay_player_option\" data-type=\"$type\" data-post=\"${t.id}\" data-nume=\"$it\"></li>" } +
                    "</ul>")
            } ?: notFound()
            req.path == "/wp-admin/admin-ajax.php" && req.form["action"] == "doo_player_ajax" -> {
                val t = Catalogue.find(req.form["post"].orEmpty())
                val server = req.form["nume"]?.toIntOrNull()?.let { t?.servers?.getOrNull(it - 1) }
                if (t == null || server == null) json(JSONObject().put("embed_url", false))
                // This site gives https embeds only.
                else json(JSONObject().put("embed_url", "https://${req.header("Host")}/embed/$server/${t.id}").put("type", "iframe"))
            }
            else -> common(req, base)
        }
    }

    fun servePelis28(): String = StubServer.serveSetting("url_PELIS28") { req ->
        val base = base(req)
        val path = req.path.trim('/').split('/')
        when {
            req.path == "/" -> page("<div class=\"peliculas\">" + Catalogue.search(req.query["s"].orEmpty()).filter { it.isMovie }.joinToString("") { t ->
                "<div class=\"items\"><article class=\"item\"><a href=\"$base/pelicula/${t.slug}/\"><h2>${esc(t.title)} [HD]</h2></a>" +
                    "<span class=\"year\">${t.year}</span></article></div>"
            } + "</div>")
            // A film's page: the pelisflix player of all its servers, then its first server lazily loaded.
            path[0] == "pelicula" && path.size == 2 -> Catalogue.find(path[1])?.let { t ->
                page("<div class=\"movieplay\"><iframe data-src=\"$base/pelisflix/player/${t.id}\"></iframe></div>" +
                    t.servers.take(1).joinToString("") { "<div class=\"movieplay\"><iframe data-lazy-src=\"$base/embed/$it/${t.id}\"></iframe></div>" })
            } ?: notFound()
            req.path.startsWith("/pelisflix/player/") -> Catalogue.find(path[2])?.let { t ->
                page(serverList(t.servers.map { it to "$base/pelisflix/v.php?h=${t.id}.$it" }))
            } ?: notFound()
            // r.php takes the hash of the server link and sends on to the server's page.
            req.path == "/pelisflix/r.php" -> req.form["h"].orEmpty().let { h ->
                val t = Catalogue.find(h.substringBefore('.'))
                if (t == null || h.substringAfter('.') !in t.servers) notFound()
                else redirect("$base/embed/${h.substringAfter('.')}/${t.id}")
            }
            else -> common(req, base)
        }
    }

    fun servePelispluss(): String = StubServer.serveSetting("url_PELISPLUSS") { req ->
        val base = base(req)
        val path = req.path.trim('/').split('/')
        when {
            req.path == "/ajax.php" && req.form["m"] == "search" ->
                page("<ul>" + Catalogue.search(req.form["s"].orEmpty()).filter { it.isMovie }.joinToString("") { t ->
                    "<li><a href=\"./pelicula/${t.slug}\"><img src=\"\"><p>${esc(t.title)}</p><span>${t.year}</span></a></li>"
                } + "</ul>")
            // Tabs name the languages of the first lists; the trailers' list comes last, with no tab.
            path[0] == "pelicula" && path.size == 2 -> Catalogue.find(path[1])?.let { t ->
                fun list(key: String) = "<ul>" + t.servers.joinToString("") { "<li u=\"$base/embed/$it/$key\">$it</li>" } + "</ul>"
                page("<ul class=\"tabm\"><li>${esc(t.language)}</li><li>Subtitulado</li></ul><div class=\"tabc\">" +
                    list(t.id) + list("${t.id}_sub") +
                    "<ul>" + t.trailers.joinToString("") { "<li u=\"$base/trailer/${it.first}\">${esc(it.second)}</li>" } + "</ul></div>")
            } ?: notFound()
            else -> common(req, base)
        }
    }

    fun serveArtemisMovie(): String = StubServer.serveSetting("url_ARTEMISMOVIE") { req ->
        val base = base(req)
        val path = req.path.trim('/').split('/')
        // Each title (or episode, keyed "id_season_number") has its embed page and its mp4.
        fun sources(key: String) = JSONArray()
            .put(JSONObject().put("type", "embed").put("url", "$base/player/$key"))
            .put(JSONObject().put("type", "mp4").put("url", "$base/video/$key.mp4"))
        when {
            req.path == "/api/search" -> json(JSONObject().put("posters", JSONArray(Catalogue.search(req.query["q"].orEmpty()).map { t ->
                JSONObject().put("id", t.id).put("title", t.title).put("year", t.year).put("type", if (t.isMovie) "movie" else "serie")
                    .put("sources", if (t.isMovie) sources(t.id) else JSONArray())
            })))
            req.path.startsWith("/api/seasons/") -> Catalogue.find(path[2])?.let { t ->
                json(JSONArray(t.seasons.mapIndexed { s, count ->
                    JSONObject().put("title", "Temporada ${s + 1}").put("episodes", JSONArray((1..count).map { e ->
                        JSONObject().put("title", "Episodio $e").put("sources", sources("${t.id}_${s + 1}_$e"))
                    }))
                }))
            } ?: notFound()
            path[0] == "player" && path.size == 2 -> Catalogue.find(path[1].substringBefore('_'))?.let { t ->
                page(serverList(t.servers.map { it to "$base/embed/$it/${path[1]}" }))
            } ?: notFound()
            else -> common(req, base)
        }
    }

    private fun base(req: StubRequest) = "http://${req.header("Host")}"

    private fun page(body: String) = StubResponse("<html><body>$body</body></html>")

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A player's list of servers: the link in the onclick call, "quality - server" in the paragraph. */
    private fun serverList(links: List<Pair<String, String>>) = "<div class=\"OD\"><ul>" +
        links.joinToString("") { (server, link) -> "<li onclick=\"go_to_player('$link')\"><p>HD - $server</p></li>" } + "</ul></div>"

    /** What every site serves: a server's embed page and the title's video file. */
    private fun common(req: StubRequest, base: String): StubResponse {
        val path = req.path.trim('/').split('/')
        val key = path.last().removeSuffix(".mp4")
        val title = Catalogue.find(key.substringBefore('_'))
        return when {
            title == null -> StubResponse("", 404, "text/plain")
            path[0] == "embed" && path.size == 3 && path[1] in title.servers ->
                page("<video controls><source src=\"$base/video/$key.mp4\" type=\"video/mp4\"></video>")
            // The body is only the title's id followed by the word "video", sent as video/mp4,
            // where a real site would send the bytes of a video file.
            path[0] == "video" && path.size == 2 && path[1].endsWith(".mp4") ->
                StubResponse(if (req.method == "HEAD") "" else "${title.id} video", contentType = "video/mp4")
            else -> StubResponse("", 404, "text/plain")
        }
    }
}
