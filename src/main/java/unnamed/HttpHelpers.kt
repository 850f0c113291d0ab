package unnamed

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit

/** Runs the call and gives its body as text, "" when it has none. */
fun Call<ResponseBody>.readBody(): String = execute().body()?.string() ?: ""

/** The [group] of the first match of [regex], "" when nothing matches. */
fun String.findGroup(regex: String, group: Int = 0): String =
    Regex(regex).find(this)?.groups?.get(group)?.value ?: ""

/** The host name of a URL, used in link labels. */
fun String.host(): String = toHttpUrlOrNull()?.host?.removePrefix("www.") ?: ""

@JvmName("hostOf")
fun host(url: String): String = url.host()

/** Scheme and host (with port) of a URL. */
fun String.regexBaseUrl(): String = findGroup("^https?://[^/?#]+")

/** A form-encoded body from "k=v&k2=v2". */
fun transformRequest(form: String): RequestBody =
    form.toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaType())

/** The first number of a label such as "720p", 0 when it has none. */
fun String.parseQuality(): Int = findGroup("\\d+").toIntOrNull() ?: 0

/**
 * A site's Retrofit API at the address [baseUrl] gives (a setting), sending a browser's headers;
 * built again when that address changes.
 */
class SiteApi<T>(private val type: Class<T>, private val converter: Converter.Factory? = null, private val baseUrl: () -> String) {
    private var cached: Pair<String, T>? = null

    @Synchronized
    fun get(): T {
        val base = baseUrl()
        cached?.let { if (it.first == base) return it.second }
        val retrofit = Retrofit.Builder().baseUrl(base).client(OkHttpClient.Builder().addInterceptor(HeadersInterceptor(base)).build())
        converter?.let { retrofit.addConverterFactory(it) }
        return retrofit.build().create(type).also { cached = base to it }
    }
}
