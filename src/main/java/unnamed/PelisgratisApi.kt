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

object PelisgratisApi {

    private val api = SiteApi(Api::class.java) { baseUrl() }

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.PELISGRATIS.url

    fun instance(): Api = api.get()

    interface Api {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** The live search at the address [api] the home page gives, with its nonce. */
        @GET
        fun search(@Url api: String, @Query("keyword") keyword: String, @Query("nonce") nonce: String): Call<ResponseBody>

        @POST
        fun post(@Url url: String, @Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
