package unnamed

import com.google.gson.JsonObject

import okhttp3.logging.HttpLoggingInterceptor

object GeoIpClient {
    /**
     * Synchronized so concurrent first calls build one Retrofit instance; every later call returns
     * that same instance.
     */
    @Synchronized
    fun getApi(): GeoIpApi {
        if (!::api.isInitialized) {
            val client = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            // The logging interceptor is installed, but level NONE means nothing is recorded.
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl("https://ip.seeip.org")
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
