/*
 * Stand-in (stubs/): the Google Drive v3 files API, which can't be reached here. It answers the
 * calls of the app's Drive client (files list by space, get with alt=media, create and update by
 * multipart upload) from an in-memory file map. serve() points the setting "url_drive" (the
 * client's root URL) at it.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A Drive file: [space] is "appDataFolder" for the app's hidden folder, else "drive". */
class DriveFile(val id: String, var name: String, val space: String, var content: String)

object DriveStub {
    /** The files, by id. */
    val files = ConcurrentHashMap<String, DriveFile>()

    /** Each request as "METHOD path", in the order received. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val ids = AtomicInteger()

    /** Starts with no files and no requests; returns the base URL. */
    fun serve(): String {
        files.clear()
        requests.clear()
        return StubServer.serveSetting("url_drive") { handle(it) }
    }

    fun add(name: String, content: String, space: String = "appDataFolder"): DriveFile =
        DriveFile("file${ids.incrementAndGet()}", name, space, content).also { files[it.id] = it }

    fun byName(name: String): List<DriveFile> = files.values.filter { it.name == name }

    private fun handle(req: StubRequest): StubResponse {
        val method = req.header("X-HTTP-Method-Override") ?: req.method
        requests += "$method ${req.path}"
        val id = Regex("/drive/v3/files/([^/]+)$").find(req.path)?.groupValues?.get(1)
        val upload = req.path.startsWith("/upload/")
        return when {
            !req.path.contains("/drive/v3/files") -> notFound()
            method == "GET" && id == null -> list(req.query["spaces"] ?: "drive")
            method == "GET" && req.query["alt"] == "media" ->
                files[id]?.let { StubResponse(it.content, contentType = "application/octet-stream") } ?: notFound()
            upload && method == "POST" && id == null -> create(parts(req))
            upload && method == "PATCH" && id != null -> files[id]?.let { update(it, parts(req)) } ?: notFound()
            else -> notFound()
        }
    }

    private fun list(spaces: String): StubResponse {
        val inSpaces = files.values.filter { it.space in spaces.split(',') }.sortedBy { it.id }
        return json(JSONObject().put("files", JSONArray(inSpaces.map { describe(it) })))
    }

    /** A multipart/related body's parts: the metadata JSON, then the content. */
    private fun parts(req: StubRequest): List<String> {
        val boundary = req.header("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
        return req.body.split("--$boundary").drop(1).dropLast(1)
            .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
    }

    private fun create(parts: List<String>): StubResponse {
        val meta = JSONObject(parts[0])
        val parents = meta.optJSONArray("parents") ?: JSONArray()
        val space = if ((0 until parents.length()).any { parents.getString(it) == "appDataFolder" }) "appDataFolder" else "drive"
        return json(describe(add(meta.getString("name"), parts.getOrElse(1) { "" }, space)))
    }

    private fun update(file: DriveFile, parts: List<String>): StubResponse {
        file.name = JSONObject(parts[0]).optString("name", file.name)
        if (parts.size > 1) file.content = parts[1]
        return json(describe(file))
    }

    private fun describe(file: DriveFile) = JSONObject().put("id", file.id).put("name", file.name)
}
