package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object Pelisgratishd {

    private val api = SiteApi(Api::class.java) { baseUrl() }

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.PELISTGRATISHD.url

    fun api(): Api = api.get()

    interface Api {
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** A page fetched without a Referer of its own. */
        @GET
        fun fetch(@Url url: String): Call<ResponseBody>

        @GET("/wp-json/dooplay/search/")
        fun search(@Query("keyword") query: String, @Query("nonce") nonce: String): Call<ResponseBody>

        /** The player option's embed, answered as JSON with its embed_url. */
        @FormUrlEncoded
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun player(
            @Field("post") post: String?,
            @Field("type") type: String?,
            @Field("nume") nume: String?,
            @Header("Referer") referer: String,
            @Field("action") action: String = "doo_player_ajax"
        ): Call<ResponseBody>

        @POST
        fun submit(@Url url: String, @Body query: RequestBody): Call<ResponseBody>
    }
}
