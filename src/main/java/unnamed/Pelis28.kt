package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The Pelis28 site: search, a title or player page, and the player's r.php redirect. */
interface Pelis28 {
    @GET("/")
    fun search(@Query("s") keyword: String): Call<ResponseBody>

    @GET
    fun page(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /** Posts the form ("h=...") to the player's r.php, which redirects to the server's page. */
    @POST
    fun player(@Url url: String, @Body h: RequestBody): Call<ResponseBody>

    companion object {
        private val api = SiteApi(Pelis28::class.java) { AnimeSource.PELIS28.url }

        val instance: Pelis28
            get() = api.get()
    }
}
