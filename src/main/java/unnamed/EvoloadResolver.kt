package unnamed

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.model.LinkPlay
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

object EvoloadResolver {

    private lateinit var api: Api


    @SuppressLint("CheckResult")
    fun extract(originalLink: LinkPlay, callback: LinkCallback) {

        Observable.create<List<LinkPlay>> { emitter ->
            val links = mutableListOf<LinkPlay>()
            try {

                val url = originalLink.url
                val quality = originalLink.label
                val id = url.findGroup("\\/e\\/([^\\?&]+)",1)


                val htmlPage = getApi().getPage(url).readBody()
                val document = Jsoup.parse(htmlPage)
                val secretPass = document.selectFirst("div#captcha_pass")!!.attr("value")


                Logger.debug("EVOLOAD", "$id $secretPass")

                if (id.isNotEmpty() && secretPass.isNotEmpty()) {

                    val body = JSONObject().apply {
                        put("code", id)
                        put("pass", secretPass)
                    }
                    val json = getApi().postSecurePlayer(body, url).execute().body()
                    val jBackup = json?.getJSONObject("premium")?.getJSONObject("backup")!!

                    if(jBackup.has("encoded_src")){
                        val link0 = jBackup.getString("encoded_src")
                        links  += LinkPlay(link0, quality, width = 480, referer = url)
                    }
                    if(jBackup.has("original_src")){
                        val link0 = jBackup.getString("original_src")
                        links  += LinkPlay(link0, quality, width = 720, referer = url)
                    }

                }

            } catch (e: Exception) {
                Logger.error(e)
            }
            emitter.onNext(links)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinks(links)
            }, { error ->
                Logger.error(Exception(error))
            })
    }



    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val interceptor = OkHttpClient.Builder().apply {
                addInterceptor(HeadersInterceptor(AppPrefs.url("url_evoload", "https://evoload.io"), false, false))
                addInterceptor(SiteInterceptor(AppPrefs.url("url_evoload", "https://evoload.io")))
                  val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE  }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder().baseUrl(AppPrefs.url("url_evoload", "https://evoload.io")).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JsonConverterFactory.create()).client(interceptor).build()
                .create(Api::class.java)
        }
        return api
    }

    interface Api {

        @POST("/SecurePlayer")
        @Headers(
            "accept: application/json, text/plain, */*",
            "content-type: application/json;charset=UTF-8"
        )
        fun postSecurePlayer(
            @Body body: JSONObject,
            @Header("Referer") referer: String,
            @Header("Origin") origin: String = AppPrefs.url("url_evoload", "https://evoload.io")
        ): Call<JSONObject>

        @GET()
        fun getPage(
            @Url url: String
        ): Call<ResponseBody>

    }
}
