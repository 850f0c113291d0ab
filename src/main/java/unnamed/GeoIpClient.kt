/*
 * Lazily builds one Retrofit client for a geo-IP lookup and hands the same instance to every
 * caller. The base URL is read from AppPrefs with a fallback, and replies are parsed by Gson and
 * delivered as RxJava 2 Observables.
 */
package unnamed

import com.google.gson.JsonObject

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object GeoIpClient {
    /**
     * Synchronized so the isInitialized check and the assignment act as one step, and concurrent
     * first calls build only one instance.
     */
    @Synchronized
    fun getApi(): GeoIpApi {
        if (!::api.isInitialized) {
            val client = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            // With level NONE the interceptor records nothing.
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl(AppPrefs.url("url_geoip", "https://ip.seeip.org"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(GeoIpApi::class.java)
        }
        return api
    }

    private lateinit var api: GeoIpApi

    interface GeoIpApi {
        @GET("/geoip")
        fun fetchGeoIp(): Observable<JsonObject>
    }
}
