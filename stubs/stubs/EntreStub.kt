/*
 * Stand-in (stubs/) for the EntrePeliculasyseries site, computed from the Catalogue: the home page's
 * category menu (li.AAIco-movie / li.AAIco-tv), search (GET /?s=), a category page per kind and
 * genre, title pages (/pelicula/slug/, /serie/slug/), episode pages (/episodio/slug-SxEE/, for the
 * catalogue's episodes only) and r.php, which sends the player link's h (slug.index, or slug-SxEE.index
 * for an episode) on to that server of the title by a redirect (server/SxEE for an episode).
 * Each title's servers are its player links' targets, all in one language block ("Latino").
 */
package stubs

object EntreStub {
    /** Serves the site and points the setting "url_ENTREPELICULASYSERIES" at it; returns its base URL. */
    fun install(): String {
        var base = ""
        base = StubServer.serveSetting("url_ENTREPELICULASYSERIES", "ENTREPELICULASYSERIES") { handle(base, it) }
        return base
    }

    private fun page(body: String) = StubResponse("<html><body>$body</body></html>")

    private fun slug(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun kind(t: StubTitle) = if (t.isMovie) "pelicula" else "serie"

    private fun link(base: String, t: StubTitle) = "$base/${kind(t)}/${t.slug}/"

    private fun category(base: String, movies: Boolean, genre: String) =
        "$base/${if (movies) "peliculas" else "series"}/${slug(genre)}/"

    private fun menu(base: String, movies: Boolean) =
        Catalogue.titles.filter { it.isMovie == movies }.flatMap { it.genres }.distinct()
            .joinToString("") { "<li><a href=\"${category(base, movies, it)}\">$it</a></li>" }

    /** The player options of [t], or of its episode [code] ("SxEE"). */
    private fun options(base: String, t: StubTitle, code: String? = null): String {
        val key = if (code == null) t.slug else "${t.slug}-$code"
        return "<div class=\"option-lang\"><div id=\"lang-serv\">Latino</div><ul>" +
            t.servers.indices.joinToString("") { "<li data-link=\"$base/player/?h=$key.$it\">Opción ${it + 1}</li>" } + "</ul></div>"
    }

    /** The episode code ("SxEE") that ends [key], if [key] names an episode. */
    private fun episodeCode(key: String) = Regex("-(\\d+x\\d+)$").find(key)?.groupValues?.get(1)

    private fun hasEpisode(t: StubTitle, code: String): Boolean {
        val (season, episode) = code.split('x').map { it.toInt() }
        return episode in 1..(t.seasons.getOrNull(season - 1) ?: 0)
    }

    private fun titlePage(base: String, t: StubTitle): StubResponse {
        val info = t.genres.joinToString(" ", "${t.year} · ") { "<a href=\"${category(base, t.isMovie, it)}\">$it</a>" }
        val episodes = if (t.isMovie) options(base, t) else t.seasons.withIndex().joinToString("", "<ul class=\"all-episodes\">", "</ul>") { (s, count) ->
            (1..count).joinToString("") { e ->
                val code = "${s + 1}x${"%02d".format(e)}"
                "<li><a href=\"$base/episodio/${t.slug}-$code/\"><h2 class=\"Title\">$code</h2></a></li>"
            }
        }
        return page("<h1>${t.title}</h1><div class=\"Description\"><p class=\"text-content\">$info</p>" +
            "<p class=\"text-content\">${t.overview}</p></div>$episodes")
    }

    fun handle(base: String, req: StubRequest): StubResponse {
        val parts = req.path.trim('/').split('/')
        val keyword = req.query["s"]
        return when {
            req.path == "/" && keyword != null -> page(Catalogue.search(keyword).joinToString("", "<ul class=\"MovieList\">", "</ul>") {
                "<li><a href=\"${link(base, it)}\"><img data-src=\"$base/poster/${it.slug}.jpg\"><h2 class=\"Title\">${it.title}</h2></a></li>"
            })
            req.path == "/" -> page("<ul><li class=\"AAIco-movie\"><ul>${menu(base, true)}</ul></li>" +
                "<li class=\"AAIco-tv\"><ul>${menu(base, false)}</ul></li></ul>")
            parts.size == 2 && parts[0] in listOf("peliculas", "series") -> page(Catalogue.titles
                .filter { it.isMovie == (parts[0] == "peliculas") && it.genres.any { g -> slug(g) == parts[1] } }
                .joinToString("", "<ul class=\"list-movie\">", "</ul>") {
                    "<li class=\"item\"><a class=\"poster\" href=\"${link(base, it)}\"><img src=\"$base/poster/${it.slug}.jpg\"></a>" +
                        "<div class=\"title\"><h2>${it.title}</h2></div></li>"
                })
            parts.size == 2 && parts[0] == "episodio" -> {
                val t = Catalogue.find(parts[1].substringBeforeLast('-'))
                val code = episodeCode(parts[1])
                if (t == null || t.isMovie || code == null || !hasEpisode(t, code)) notFound() else page(options(base, t, code))
            }
            parts.size == 2 && parts[0] in listOf("pelicula", "serie") ->
                Catalogue.find(parts[1])?.takeIf { kind(it) == parts[0] }?.let { titlePage(base, it) } ?: notFound()
            req.method == "POST" && req.path == "/r.php" -> {
                val h = req.form["h"].orEmpty()
                val key = h.substringBeforeLast('.')
                val code = episodeCode(key)
                val t = Catalogue.find(key) ?: code?.let { Catalogue.find(key.removeSuffix("-$it")) }
                val server = t?.servers?.getOrNull(h.substringAfterLast('.').toIntOrNull() ?: -1)
                if (server == null) notFound() else redirect(if (t?.slug == key) server else "$server/$code")
            }
            else -> notFound()
        }
    }
}
