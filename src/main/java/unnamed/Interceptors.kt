/*
 * Holds OkHttp interceptors that add browser-like headers, and a Retrofit converter for org.json
 * bodies. Each interceptor goes through headerIfAbsent, so a header the call already carries, such
 * as a Referer passed as a Retrofit @Header, is kept, and only missing ones are added. The
 * converter parses responses declared as JSONObject or JSONArray and sends either type as a JSON
 * request body.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0 Mobile Safari/537.36"

/**
 * This checks the request as it arrived. The builder's header call would replace a value of that
 * name, so this check is what keeps the caller's value.
 */
private fun Request.Builder.headerIfAbsent(request: Request, name: String, value: String) = apply {
    if (request.header(name) == null) header(name, value)
}

/** Sends a browser's User-Agent, and the site as Referer and Origin when asked. */
class HeadersInterceptor(private val site: String, private val referer: Boolean = true, private val origin: Boolean = true) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder().headerIfAbsent(request, "User-Agent", USER_AGENT)
        // The Referer is the site followed by a slash, so a site value of X is sent as X/, while
        // the Origin is X unchanged.
        if (referer) builder.headerIfAbsent(request, "Referer", "$site/")
        if (origin) builder.headerIfAbsent(request, "Origin", site)
        return chain.proceed(builder.build())
    }
}

/** Sends the site as Origin. */
class SiteInterceptor(private val site: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // regexBaseUrl cuts the site down to scheme and host, so a site given with a path still
        // yields a bare Origin. A site that does not start with http or https gives an empty
        // Origin.
        return chain.proceed(request.newBuilder().headerIfAbsent(request, "Origin", site.regexBaseUrl()).build())
    }
}

/** Sends the site as Referer when the call gives none. */
class RefererInterceptor(private val site: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().headerIfAbsent(request, "Referer", "$site/").build())
    }
}

/** Sends a browser's User-Agent. */
class UserAgentInterceptor(private val site: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().headerIfAbsent(request, "User-Agent", USER_AGENT).build())
    }
}

/**
 * Sends a browser's User-Agent and the base URL as Referer.
 */
class BaseUrlInterceptor(private val baseUrl: String, private val follow: Boolean = true) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder().headerIfAbsent(request, "User-Agent", USER_AGENT)
            .headerIfAbsent(request, "Referer", "$baseUrl/")
        return chain.proceed(builder.build())
    }
}

/** Reads and writes org.json bodies (JSONObject, JSONArray). */
class JsonConverterFactory private constructor() : Converter.Factory() {
    /**
     * Returning null for any other type lets Retrofit try the next converter factory.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
        when (type) {
            // The whole body is read as text first, and malformed JSON throws JSONException from
            // the call.
            JSONObject::class.java -> Converter<ResponseBody, JSONObject> { JSONObject(it.string()) }
            JSONArray::class.java -> Converter<ResponseBody, JSONArray> { JSONArray(it.string()) }
            else -> null
        }

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit
    ): Converter<*, RequestBody>? =
        if (type == JSONObject::class.java || type == JSONArray::class.java)
            /**
             * Both types are sent as their toString output, which is compact JSON text.
             */
            Converter<Any, RequestBody> { it.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()) }
        else null

    companion object {
        fun create() = JsonConverterFactory()
    }
}
