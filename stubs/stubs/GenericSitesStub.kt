/*
 * Stand-in (stubs/): the sites of the shared shape that SiteLoader reads (and Pelisplay's
 * "/buscar?q="), computed from the titles they hold: search results (div.result-item), a series'
 * episode list (ul.episodios, div.numerando "season - episode"), and the players of a movie or an
 * episode page (one iframe per server of the title: "{server}/e/{slug}" or "{server}/e/{slug}-{s}x{e}").
 */
package stubs

import java.util.concurrent.ConcurrentLinkedQueue

object GenericSitesStub {

    /** The settings keys of the sites searched, one per search, in order. */
    val searches = ConcurrentLinkedQueue<String>()

    /** Serves the site whose address is the setting [key] (e.g. "url_GNULA"), holding [titles]. */
    fun serve(key: String, titles: () -> List<StubTitle> = { Catalogue.titles }): String =
        StubServer.serveSetting(key) { handle(key, it, titles()) }

    private fun handle(key: String, req: StubRequest, titles: List<StubTitle>): StubResponse {
        val base = "http://" + req.header("Host")
        val path = req.path.trim('/').split('/')
        val keyword = req.query["s"] ?: req.query["q"]
        if (keyword != null && (path == listOf("") || path == listOf("buscar"))) {
            searches += key
            return StubResponse(titles.filter { it.title.contains(keyword, true) }.joinToString("") {
                "<div class=\"result-item\"><a href=\"$base/${if (it.isMovie) "pelicula" else "serie"}/${it.slug}\"></a>" +
                    "<div class=\"title\">${it.title}</div><span class=\"year\">${it.year}</span></div>"
            })
        }
        if (path.size != 2) return notFound()
        val id = path[1]
        val title = titles.firstOrNull { it.slug == id.substringBeforeLast('-') && !it.isMovie || it.slug == id } ?: return notFound()
        return when (path[0]) {
            "pelicula" -> if (title.isMovie) players(title, id) else notFound()
            "serie" -> StubResponse("<ul class=\"episodios\">" + title.seasons.withIndex().joinToString("") { (s, count) ->
                (1..count).joinToString("") { e ->
                    "<li><div class=\"numerando\">${s + 1} - $e</div><a href=\"$base/episodio/${title.slug}-${s + 1}x$e\">$e</a></li>"
                }
            } + "</ul>")
            "episodio" -> {
                val (s, e) = id.substringAfterLast('-').split('x').map { it.toIntOrNull() ?: 0 }
                if (!title.isMovie && e in 1..(title.seasons.getOrNull(s - 1) ?: 0)) players(title, id) else notFound()
            }
            else -> notFound()
        }
    }

    private fun players(title: StubTitle, id: String) =
        StubResponse("<h1>${title.title}</h1>" + title.servers.joinToString("") { "<iframe src=\"$it/e/$id\"></iframe>" })
}
