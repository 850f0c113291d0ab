package unnamed

import android.annotation.SuppressLint
import com.squareup.duktape.Duktape
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.model.LinkPlay
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

object UptostreamResolver {

    private lateinit var api: Api


    @SuppressLint("CheckResult")
    fun extract(linkEmbed: String, label: String, callback: LinkCallback){
        Observable.create<List<LinkPlay>> { emitter ->
            emitSources(linkEmbed, label, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinks(links)
            }, { error ->
                Logger.error(Exception(error))
            })
    }


    private fun emitSources(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>){

        try {

            val url = if(linkEmbed.contains("uptobox"))  linkEmbed.replace("uptobox","uptostream") else linkEmbed

            var id = url.findGroup("iframe\\/([^\\/]+)",1)
            if(id.isEmpty()) id = url.findGroup("([^\\/&=]+)$",1)


            val subEng = findSpanishSubtitle(url)

            val sourceResponse = getApi().getSourceInfo(id, linkEmbed).execute().body()!!
            val jData = sourceResponse.getJSONObject("data")
            val jsonSources = jData.getString("sources")
            // Only the keyword is rewritten; "let" inside URLs and values stays.
            val jsCode = jsonSources.replace("\\blet(?=\\s)".toRegex(), "var")

            val script = jsCode + "JSON.stringify(sources);"

            val duktape = Duktape.create()
            val result = duktape.use { it.evaluate(script) as String }

            val array = JSONArray(result)

            Logger.debug("UPTOSTREAM",array.toString())

            val links = mutableListOf<LinkPlay>()

            var linkPlay: LinkPlay
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val link = json.getString("src")
                val height = json.getString("res").parseQuality()
                val lang2 = json.getString("lang")
                if(lang2 != "eng") {
                    linkPlay = LinkPlay(link, label, width = height, language = lang2)
                    links += linkPlay
                } else if(subEng.isNotEmpty()) {
                    linkPlay = LinkPlay(link, label, width = height, language = "Sub")
                    links += linkPlay
                }
            }

            emitter.onNext(links)

        } catch (e: Exception) {
            Logger.error(e)
        }
        emitter.onComplete()
    }

    fun findSpanishSubtitle(url: String): String {
        try {

            val pageResponse = getApi().getPage(url, url).readBody()

            val doc = Jsoup.parse(pageResponse)

            for (trackElement in doc.select("track[kind=subtitles]")) {
                val lang = trackElement.attr("srclang").lowercase()
                if (lang.startsWith("spa"))
                    return trackElement.attr("src")
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return ""
    }


    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val interceptor = OkHttpClient.Builder().apply {
                addInterceptor(HeadersInterceptor(AppPrefs.url("url_uptostream", "https://uptostream.com")))
                addInterceptor(SiteInterceptor(AppPrefs.url("url_uptostream", "https://uptostream.com")))
                val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE  }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder().baseUrl(AppPrefs.url("url_uptostream", "https://uptostream.com")).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JsonConverterFactory.create()).client(interceptor).build()
                .create(Api::class.java)
        }
        return api
    }

    interface Api {

        @GET("/api/streaming/source/get?token=null")
        fun getSourceInfo(
            @Query("file_code") id: String,
            @Header("Referer") referer: String
        ): Call<JSONObject>

        @GET
        fun getPage(
            @Url url: String,
            @Header("Referer") referer: String
        ): Call<ResponseBody>

    }
}
