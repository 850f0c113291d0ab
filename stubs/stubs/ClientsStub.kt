/*
 * Stand-in (stubs/) for the services behind two of the app's small clients: the geo-IP service
 * (GeoIpClient) and the JSON settings URL (ApiProvider). Each serve* call points the app's setting
 * for that address at the stand-in and returns its base URL. (Inkapelis' and Pelisplay's search
 * and pages, which ApiClient and PelisClient read, are served by GenericSitesStub.)
 */
package stubs

import org.json.JSONObject
import unnamed.AppPrefs

object ClientsStub {
    /** The last request each stand-in here answered, by the key of its address setting. */
    val lastRequests = HashMap<String, StubRequest>()

    private fun serve(key: String, handler: (StubRequest) -> StubResponse): String =
        StubServer.serveSetting(key) { req -> synchronized(lastRequests) { lastRequests[key] = req }; handler(req) }

    /** The geo-IP service: GET /geoip tells the caller's address and the [countryCode] it is in. */
    fun serveGeoIp(countryCode: String, country: String): String = serve("url_geoip") { req ->
        if (req.path != "/geoip") notFound()
        else json(JSONObject().put("ip", "127.0.0.1").put("country_code", countryCode).put("country", country))
    }

    /** The JSON settings URL (setting "json_url" = base + "/settings"): answers [settings]. */
    fun serveJsonSettings(settings: JSONObject): String =
        serve("json_url") { req -> if (req.path == "/settings") json(settings) else notFound() }
            .also { AppPrefs.prefs?.edit()?.putString("json_url", "$it/settings")?.commit() }
}
