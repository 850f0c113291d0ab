/*
 * Exercises DownloadManager under Robolectric against the shadow of the platform download service.
 * Each download call either enqueues one request, with a cleaned-up destination path and the
 * link's headers, or stops with a toast, a dialog or a settings screen. setUp puts every test into
 * the same ready state: storage mounted, the downloader provider package installed, interstitial
 * no-fill reports off, and an active Wi-Fi network. Each test then changes one condition at a
 * time. Helpers read back the enqueued requests through the shadow, and collect the TextViews of
 * the latest dialog after draining the main looper.
 */
package io.sa.moviesfree

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.sa.moviesfree.ads.XyzInterstitial
import io.sa.moviesfree.downloadmanager.DownloadManager
import io.sa.moviesfree.downloadmanager.wrapper.AndroidDownloader
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import unnamed.AppPrefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    /**
     * Built fresh by setUp for each test; every DownloadManager and system service below is
     * reached through it.
     */
    private lateinit var activity: Activity
    /**
     * The title mixes case with a colon, a hyphen and an exclamation mark, so the folder assertion
     * shows them reduced to "foo bar baz".
     */
    private val anime = Anime("/title/1", "Foo: Bar-Baz!", "", false)
    /**
     * Episode number 3 becomes the leading "3" of the expected file name.
     */
    private val episode = Episode("/title/1/3", "Episode 3", number = 3)
    /**
     * Quality and server feed the file name "3_720p_S.mp4"; referer and range must come back as
     * the request's only two headers.
     */
    private val link = LinkPlay("http://127.0.0.1:1/v.mp4", "720p", server = "S", quality = "720p",
        referer = "http://127.0.0.1:1/embed", range = "bytes=0-")

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so dialogs and toasts can
        // attach to it.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Storage must read as mounted for a download to get past its first check; the second test
        // switches this off for one call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registers the provider package; the second test disables this same package to reach the
        // settings-screen case.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = AndroidDownloader.PROVIDER_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = AndroidDownloader.PROVIDER_PACKAGE }
        })
        // A static flag, so it outlives the test that sets it; the ad test turns it on, and
        // resetting it here keeps that from carrying into later tests.
        XyzInterstitial.reportNoFill = false
        // Starts on Wi-Fi; the ad test switches to mobile and back.
        network(ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type, e.g.
     * TYPE_MOBILE to check the Wi-Fi rule for ads.
     */
    private fun network(type: Int) = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /**
     * A getter, so each use asks the current activity's service; the platform class is named in
     * full because the app's own DownloadManager shares its simple name.
     */
    private val downloads get() = activity.getSystemService(android.app.DownloadManager::class.java)

    /**
     * Shadow of that service, which counts and returns the requests enqueued so far.
     */
    private val requests get() = shadowOf(downloads)

    /**
     * Depth-first walk that flattens a view tree into its TextViews in child order; views that are
     * neither a TextView nor a group add nothing.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun latestDialogTexts(): List<TextView> {
        // Runs pending main-looper work first, so a dialog posted by the download call is showing
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun downloadEnqueuesTheEpisodeInTheTitleFolderWithItsHeaders() {
        DownloadManager(activity).download(link, anime, episode)

        // Exactly one request, so the query's first row must be that request.
        assertEquals(1, requests.requestCount)
        // The request's id is read from the query cursor and then used to fetch the request
        // itself.
        val id = downloads.query(android.app.DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_ID)) }
        val request = shadowOf(requests.getRequest(id))
        assertEquals(link.url, request.uri.toString())
        // The folder is the title lower-cased with its punctuation dropped; the file name joins
        // episode number, quality and server with underscores: 3, 720p, S.
        assertTrue(request.destination.path!!, request.destination.path!!.endsWith("/Download/AnimeFLV/foo bar baz/3_720p_S.mp4"))
        // Compared as sets, so header order does not matter, but no extra header may appear.
        assertEquals(setOf("Referer" to link.referer, "Range" to link.range),
            request.requestHeaders.map { it.first to it.second }.toSet())
    }

    @Test
    fun unmountedStorageAnExistingFileOrADownloaderNotReadyStartNothing() {
        // Case one: removed storage ends with the mounted-storage error toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        DownloadManager(activity).download(link, anime, episode)
        assertEquals(activity.getString(R.string.downloadHelper_downloadVideo_externalMounted_error), ShadowToast.getTextOfLatestToast())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Case two: a file already at the exact target path makes the call show the already-exists
        // dialog instead of enqueuing.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AnimeFLV/foo bar baz")
        folder.mkdirs()
        File(folder, "3_720p_S.mp4").writeText("")
        DownloadManager(activity).download(link, anime, episode)
        assertTrue(latestDialogTexts().any { it.text == activity.getString(R.string.file_allready_exists) })
        // Deleted so the third case is not stopped by the same check.
        File(folder, "3_720p_S.mp4").delete()

        // Case three: with the provider package disabled by the user, the call opens that
        // package's app details settings screen.
        activity.packageManager.setApplicationEnabledSetting(AndroidDownloader.PROVIDER_PACKAGE,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
        DownloadManager(activity).download(link, anime, episode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // None of the three cases may have enqueued anything.
        assertEquals(0, requests.requestCount)
    }

    @Test
    fun rewardedAdShowsOnlyWhenLoadedEnabledNotPremiumOnWifiAndOnline() {
        // The flags written below stay set for the rest of this test, so each step changes exactly
        // one condition from the step before.
        val prefs = AppPrefs.prefs!!
        // Counts the interstitial's log lines starting with "show" before and after a single
        // download, so lines logged by earlier calls don't count.
        fun shownAfterDownload(): Boolean {
            val before = ShadowLog.getLogsForTag("XyzInterstitial").count { it.msg.startsWith("show") }
            DownloadManager(activity).download(link, anime, episode)
            return ShadowLog.getLogsForTag("XyzInterstitial").count { it.msg.startsWith("show") } > before
        }
        // The rewarded flag is not yet set, so no ad shows.
        assertEquals(false, shownAfterDownload())
        prefs.edit().putBoolean("rewarded", true).commit()
        assertEquals(true, shownAfterDownload())
        // Mobile data blocks the ad even with the flag on.
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(false, shownAfterDownload())
        network(ConnectivityManager.TYPE_WIFI)
        // Premium blocks the ad on Wi-Fi.
        prefs.edit().putBoolean("premium", true).commit()
        assertEquals(false, shownAfterDownload())
        prefs.edit().putBoolean("premium", false).commit()
        // A reported no-fill blocks the ad even with every other condition met.
        XyzInterstitial.reportNoFill = true
        assertEquals(false, shownAfterDownload())
        // The ad decision never stops the download: each of the five calls enqueued a request.
        assertEquals(5, requests.requestCount)
    }

    @Test
    fun providerChooserSavesTheTappedProviderAndCallsBack() {
        var called = 0
        // Nothing is saved before the tap, so the value checked afterwards must come from it.
        assertNull(AppPrefs.prefs!!.getString("download_provider", null))
        DownloadManager.showProviderChooser(activity) { called++ }
        // The tap goes to the TextView's parent, the row view that takes the click.
        val item = latestDialogTexts().first { it.text == "ANDROID" }
        (item.parent as View).performClick()
        assertEquals("ANDROID", AppPrefs.prefs!!.getString("download_provider", null))
        // The callback runs once for the single tap.
        assertEquals(1, called)
    }
}
