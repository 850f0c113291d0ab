/*
 * Stand-in (stubs/): a small in-process web server for the sites and services the app calls,
 * which can't be reached here. One port per site (the JDK's HttpServer on 127.0.0.1); each site's
 * answers are computed by its handler from the Catalogue that the run or test gives and from the
 * request. serveSetting() also points the app's setting for that address at the site.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import unnamed.AppPrefs
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A title of the served catalogue. [seasons] holds each season's episode count (empty for a film). */
data class StubTitle(
    val id: String,
    val title: String,
    val year: String,
    val isMovie: Boolean,
    val genres: List<String> = emptyList(),
    val seasons: List<Int> = emptyList(),
    val trailers: List<Pair<String, String>> = emptyList(),
    val servers: List<String> = emptyList(),
    val originalTitle: String = title,
    val overview: String = "",
    val imdbId: String = "",
    val language: String = "en"
) {
    /** The title as a URL path segment. */
    val slug: String get() = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}

/** The catalogue every site serves. */
object Catalogue {
    @Volatile
    var titles: List<StubTitle> = emptyList()

    fun find(slugOrId: String): StubTitle? = titles.firstOrNull { it.slug == slugOrId || it.id == slugOrId }

    fun search(keyword: String): List<StubTitle> =
        titles.filter { it.title.contains(keyword, true) || it.originalTitle.contains(keyword, true) }
}

class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String
) {
    /** The body as a form ("k=v&k2=v2"). */
    val form: Map<String, String> get() = parseForm(body)

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

class StubResponse(
    val body: String = "",
    val status: Int = 200,
    val contentType: String = "text/html; charset=utf-8",
    val headers: Map<String, String> = emptyMap()
)

fun notFound() = StubResponse("not found", 404, "text/plain")

fun json(body: Any) = StubResponse(body.toString(), contentType = "application/json")

fun redirect(location: String) = StubResponse(status = 302, headers = mapOf("Location" to location))

fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
}

object StubServer {
    private val servers = HashMap<String, HttpServer>()
    private val handlers = HashMap<String, (StubRequest) -> StubResponse>()

    /** Starts (once per JVM) the site [name] and gives it [handler]; returns its base URL. */
    @Synchronized
    fun serve(name: String, handler: (StubRequest) -> StubResponse): String {
        handlers[name] = handler
        val server = servers.getOrPut(name) {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    val uri = exchange.requestURI
                    val request = StubRequest(
                        exchange.requestMethod, uri.path, parseForm(uri.rawQuery ?: ""),
                        exchange.requestHeaders.mapValues { it.value.firstOrNull() ?: "" },
                        exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    )
                    val response = try {
                        synchronized(StubServer) { handlers.getValue(name) }(request)
                    } catch (e: Exception) {
                        StubResponse(e.toString(), 500, "text/plain")
                    }
                    val bytes = response.body.toByteArray()
                    exchange.responseHeaders.add("Content-Type", response.contentType)
                    response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                    exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-$name").apply { isDaemon = true } }
                start()
            }
        }
        return "http://127.0.0.1:${server.address.port}"
    }

    /** [serve]s the site and points the app's setting [key] (an address setting) at it. */
    fun serveSetting(key: String, name: String = key, handler: (StubRequest) -> StubResponse): String =
        serve(name, handler).also { AppPrefs.prefs?.edit()?.putString(key, it)?.commit() }
}
