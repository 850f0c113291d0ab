/*
 * Builds one Retrofit client for the JSON settings service. The base address is read from AppPrefs
 * only once, when the lazy provider is first used, so later changes to that setting don't reach
 * this client.
 */
package unnamed

import io.reactivex.Observable
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The client of the app's JSON settings service.
 */
class ApiProvider private constructor() {
    private val api: Api = Retrofit.Builder()
        .baseUrl(AppPrefs.getGetJsonUrl().regexBaseUrl())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(JsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    fun getApi(): Api = api

    interface Api {
        /**
         * The full address comes with each call. "network" is sent as a query parameter, followed
         * by every entry of params.
         */
        @GET
        fun getJson(
            @Url url: String,
            @Query("network") networkState: String,
            @QueryMap params: Map<String, String>
        ): Observable<JSONObject>
    }

    companion object {
        private val provider by lazy { ApiProvider() }

        @JvmStatic
        fun getInstance(): ApiProvider = provider
    }
}
