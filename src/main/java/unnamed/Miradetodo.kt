package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

object Miradetodo {

    private val api = SiteApi(Api::class.java) { baseUrl }

    /** The site's address, read from its setting. */
    val baseUrl: String
        get() = AnimeSource.MIRADETODO.url

    val instance: Api
        get() = api.get()

    interface Api {
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /** The query comes with its spaces already as "+", so it is sent as it is. */
        @GET("/")
        fun search(@Query("s", encoded = true) query: String): Call<ResponseBody>
    }
}
