package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object Repelis24 {

    private val api = SiteApi(Api::class.java) { baseUrl }

    /** The site's address, read from its setting. */
    val baseUrl: String
        get() = AnimeSource.REPELIS24.url

    val instance: Api
        get() = api.get()

    interface Api {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @GET
        fun get(@Url url: String): Call<ResponseBody>

        @GET("/wp-json/dooplay/search/")
        fun search(@Query("keyword") query: String, @Query("nonce") nonce: String): Call<ResponseBody>

        /** The player option's form, answered with the player's iframe. */
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun postAjax(@Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun post(@Url url: String, @Body form: RequestBody): Call<ResponseBody>
    }
}
