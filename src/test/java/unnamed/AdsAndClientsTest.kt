/*
 * Drives the ad controllers, the source fragments and the HTTP clients under Robolectric, and
 * checks what each reports. The ad tests record listener callbacks as words in the shared events
 * list and compare the whole sequence. The noFill flags they flip are read through the classes, so
 * fill() restores them after every test. The fragment tests attach through open(), which commits
 * at once under the tag "f", so views can be inspected right away and the fragment found again
 * after a recreate. The client tests load titles into Catalogue, point ClientsStub or
 * GenericSitesStub at them, and parse the HTML or JSON that comes back.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.IronSource
import io.sa.moviesfree.R
import io.sa.moviesfree.api.AnimeSource
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Catalogue
import stubs.ClientsStub
import stubs.GenericSitesStub
import stubs.StubTitle

@RunWith(RobolectricTestRunner::class)
class AdsAndClientsTest {
    /**
     * Every callback appends one word, so a test checks both the order and the count of callbacks
     * with one list comparison; tests clear it between phases.
     */
    private val events = mutableListOf<String>()

    /**
     * Listener for InterstitialAdController; the IronSource test builds its own because that
     * wrapper takes a RewardedAdBase listener, whose failure callback is onAdLoadFailed.
     */
    private val adListener = object : BaseAd.RewardedListener {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailedToLoad() { events += "failed" }
        override fun onAdShowed() { events += "showed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdClosed() { events += "closed" }
    }

    /**
     * Runs after each test; a noFill left true would make every later load fail.
     */
    @After
    fun fill() {
        InterstitialAd.noFill = false
        IronSource.noFill = false
    }

    /**
     * commitNow attaches the fragment before returning, so requireView works on the result; a
     * caller passes its own activity when it needs the controller, as for recreate.
     */
    private fun <T : Fragment> open(fragment: T, activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()): T =
        fragment.also { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it, "f").commitNow() }

    @Test
    fun interstitialLoadsShowsAndReportsItsLifecycle() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = InterstitialAdController(activity, adListener, "unit")
        // With fill on, loadAd reports "loaded" and the ad is ready before showAd is called.
        ad.loadAd()
        assertTrue(ad.isReady())
        ad.showAd()
        val dialog = ShadowDialog.getLatestDialog()
        // Clicking the first view inside the shown dialog is how a tap on the ad is made here; it
        // yields "clicked".
        dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        dialog.dismiss()
        // Lets main-looper work left by the click and the dismissal run before the events are
        // compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "showed", "clicked", "closed"), events)
        // A shown ad is spent: it is not ready again until another load.
        assertFalse(ad.isReady())

        // No fill: reported, nothing ready.
        events.clear()
        InterstitialAd.noFill = true
        ad.loadAd()
        assertEquals(listOf("failed"), events)
        assertFalse(ad.isReady())

        // Not an Activity: a failed load at once, and no request (which would fill).
        events.clear()
        // Fill is back on, so the failure that follows can come only from the Application context.
        InterstitialAd.noFill = false
        val appAd = InterstitialAdController(RuntimeEnvironment.getApplication(), adListener, "unit")
        appAd.loadAd()
        assertEquals(listOf("failed"), events)
        assertFalse(appAd.isReady())
    }

    @Test
    fun ironSourceCallbacksReachTheListener() {
        val listener = object : RewardedAdBase.RewardedListener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdLoadFailed() { events += "failed" }
            override fun onAdShowed() { events += "showed" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdClosed() { events += "closed" }
        }
        val ad = IronSourceInterstitialWrapper(RuntimeEnvironment.getApplication(), listener, "placement")
        IronSource.noFill = true
        // A load with noFill set gives "failed" and leaves nothing ready; the show that follows
        // adds no event, since the expected list goes straight from "failed" to "loaded".
        ad.load()
        assertFalse(ad.isReady())
        ad.show()
        IronSource.noFill = false
        ad.load()
        assertTrue(ad.isReady())
        // Showing the ready ad gives "showed".
        ad.show()
        // The user taps the ad, then closes it: the SDK reports both to its listener.
        ad.onInterstitialAdClicked()
        ad.onInterstitialAdClosed()
        assertEquals(listOf("failed", "loaded", "showed", "clicked", "closed"), events)
        // After closing, the wrapper is not ready, as with the interstitial controller.
        assertFalse(ad.isReady())
    }

    @Test
    fun sourceFragmentsOpenTheirSites() {
        // AppPrefs.prefs must already be set when tests run; the !! throws otherwise.
        val prefs = AppPrefs.prefs!!
        prefs.edit().putString("selected_source", AnimeSource.ENTREPELICULASYSERIES.name).commit()
        assertTrue(getSourceFragment() is EntrePeliculasFragment)
        // For INKAPELIS, getSourceFragment gives DefaultAnimeFragment, which loads the
        // url_INKAPELIS preference into its WebView and shows it after "Sitio: ".
        prefs.edit().putString("selected_source", AnimeSource.INKAPELIS.name)
            .putString("url_INKAPELIS", "http://127.0.0.1:9/ink").commit()
        val fallback = open(getSourceFragment())
        assertTrue(fallback is DefaultAnimeFragment)
        assertEquals("http://127.0.0.1:9/ink", shadowOf(fallback.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("Sitio: http://127.0.0.1:9/ink", fallback.requireView().findViewById<TextView>(R.id.web_description).text.toString())

        // BaseUrlFragment: the base URL of its arguments, kept when the screen is made again.
        val url = "http://127.0.0.1:9/site"
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The URL travels in the fragment's arguments, which newInstance sets.
        val fragment = open(BaseUrlFragment.newInstance(url), controller.get()) as BaseUrlFragment
        assertEquals(url, fragment.getBaseUrl())
        assertEquals("Sitio: $url", fragment.requireView().findViewById<TextView>(R.id.web_description).text.toString())
        // recreate tears down and rebuilds the activity; the fragment comes back from saved state
        // under tag "f", so its base URL and WebView load must come from the restored arguments.
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("f") as BaseUrlFragment
        assertEquals(url, restored.getBaseUrl())
        assertEquals(url, shadowOf(restored.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun jsonFragmentFetchesTheConfiguredJson() {
        // The served settings hold only "rewarded": true; the fragment's text must parse back into
        // JSON that holds it.
        ClientsStub.serveJsonSettings(JSONObject().put("rewarded", true))
        val fragment = open(JsonFragment().apply { arguments = Bundle().apply { putString("app", "moviesfree") } })
        val text = fragment.requireView().findViewById<TextView>(R.id.json_text)
        // Waits up to 100 rounds of 20 ms, about two seconds, idling the main looper each time so
        // that a result delivered there reaches the TextView; rounds after the text appears do
        // nothing.
        repeat(100) {
            if (text.text.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertTrue(JSONObject(text.text.toString()).getBoolean("rewarded"))
        // ClientsStub keeps the last request per endpoint key; its query must carry the current
        // network state and the fragment's app argument.
        val request = ClientsStub.lastRequests["json_url"]!!
        assertEquals(ConnectivityUtil.getNetworkState(), request.query["network"])
        assertEquals("moviesfree", request.query["app"])
    }

    @Test
    fun clientsSearchTheStubs() {
        // Dune is a film; Dark is a series whose one season has 10 episodes, which the episode
        // page checked below must list.
        Catalogue.titles = listOf(StubTitle("1", "Dune", "2021", true), StubTitle("2", "Dark", "2017", false, seasons = listOf(10)))
        ClientsStub.serveGeoIp("ES", "Spain")
        // blockingFirst makes the test wait for the first emission of the GeoIp call.
        assertEquals("ES", GeoIpClient.getApi().fetchGeoIp().blockingFirst().get("country_code").asString)

        val inkapelis = GenericSitesStub.serve("url_INKAPELIS")
        val found = Jsoup.parse(ApiClient.getApi().search("dune").readBody()).select("div.result-item")
        // Only Dune contains "dune"; its href is built on the base URL that serve returned.
        assertEquals(listOf("$inkapelis/pelicula/dune"), found.map { it.selectFirst("a").attr("href") })

        GenericSitesStub.serve("url_PELISPLAY")
        val series = Jsoup.parse(PelisClient.getApi().search("dar").readBody()).select("div.result-item")
        // Only Dark contains "dar", so there is one result, read as title and year.
        assertEquals(listOf("Dark 2017"), series.map { it.selectFirst("div.title").text() + " " + it.selectFirst("span.year").text() })
        val link = series.first().selectFirst("a").attr("href")
        // The page is fetched by the result's href, against PelisClient.baseUrl.
        val page = Jsoup.parse(PelisClient.getApi().fetchPage(link, PelisClient.baseUrl).readBody())
        assertEquals(10, page.select("ul.episodios li").size)
    }

    @Test
    fun outcomeSourceLeavesOutANullBody() {
        // Only the first, non-null body is written, under "direct", with its array as
        // notification_ids.
        val json = OutcomeSource(SourceBody(JSONArray().put("n1")), null).toJson()
        assertEquals(listOf("direct"), json.keys().asSequence().toList())
        assertEquals("n1", json.getJSONObject("direct").getJSONArray("notification_ids").getString(0))
        // With both bodies null, the object has no keys at all.
        assertEquals(0, OutcomeSource(null, null).toJson().length())
    }
}
