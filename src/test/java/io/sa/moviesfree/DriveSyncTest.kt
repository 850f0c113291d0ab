/*
 * Tests starting and running the Drive sync service under Robolectric. The two Play services entry
 * points it needs are replaced by shadow classes, and Drive traffic is answered by DriveStub,
 * whose request log the tests inspect. setUp leaves each test able to sync: stub served, a user id
 * set, the sync preference on and an account signed in. Helpers capture the intent a Launcher
 * method starts, build the service from that intent, and poll until the service stops itself. The
 * tests cover the Launcher's preconditions, merging from Drive, pushing to Drive, a watchlist
 * round trip through the detail screen, and stopping without an account.
 */
package io.sa.moviesfree

import android.accounts.Account
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.sa.moviesfree.databackupservice.SyncGoogleDriveService
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.view.DetailAnimeActivity
import kotlinx.android.synthetic.main.activity_detail_anime.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.DriveStub
import unnamed.AnimeDb
import unnamed.AppPrefs
import unnamed.PrefHelper
import unnamed.SyncPrefs

/** Stands in for Google Play services' token service, which can't run here: a signed-in account gets a token. */
@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        /**
         * Static, so it replaces the static method; the token embeds the account name, so each
         * account gets its own token.
         */
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String = "token:$accountName"
    }
}

/** Stands in for Google Play services' sign-in, which can't run here: the test says who is signed in. */
@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        /**
         * Kept in the companion, so it carries over between tests unless setUp resets it; null
         * means no one is signed in.
         */
        var account: GoogleSignInAccount? = null

        @JvmStatic
        @Implementation
        fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = account
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class, ShadowGoogleSignIn::class])
class DriveSyncTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Drive stub is up before any service can send it a request.
        DriveStub.serve()
        // The Launcher needs a non-empty user id; startsOnlyWithAUserIdAndSyncOn blanks it to
        // prove that.
        AppPrefs.prefs!!.edit().putString("user_id", "u1").commit()
        // Sync switch on, written through PrefHelper rather than AppPrefs.
        PrefHelper.get(app).edit().putBoolean("sync_drive", true).commit()
        // The account the sign-in shadow hands out; noSignedInAccountStopsTheService clears it.
        ShadowGoogleSignIn.account = GoogleSignInAccount.fromAccount(Account("me@example.org", "com.google"))
    }

    /**
     * Calls a Launcher method with the application and returns the service intent it started, or
     * null when it started none. Taking the intent removes it from the queue, so each call sees
     * only its own start.
     */
    private fun started(start: (Context) -> Unit): Intent? {
        start(app)
        return shadowOf(app).nextStartedService
    }

    /**
     * Builds the service from the captured intent, creates it and delivers that intent as start id
     * 1.
     */
    private fun startService(start: (Context) -> Unit): ServiceController<SyncGoogleDriveService> =
        Robolectric.buildService(SyncGoogleDriveService::class.java, started(start)).create().startCommand(0, 1)

    /**
     * Polls for up to 20 seconds because the sync ends asynchronously. Each pass runs posted
     * main-looper work, and the failure message lists every request the stub saw.
     */
    private fun awaitStopped(service: SyncGoogleDriveService) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!shadowOf(service).isStoppedBySelf) {
            assertTrue("sync did not end: ${DriveStub.requests}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Builds a list file body; e.g. list("tt1") gives {"date":"1","items":["tt1"]}.
     */
    private fun list(vararg items: String) = """{"date":"1","items":[${items.joinToString { "\"$it\"" }}]}"""

    @Test
    fun startsOnlyWithAUserIdAndSyncOn() {
        // Each Launcher method starts the service with its own action.
        assertEquals("xyz.wmfall.animetv.action.SYNC_FROM_GOOGLE_DRIVE", started(SyncGoogleDriveService.Launcher::startSyncFromDrive)?.action)
        assertEquals("xyz.wmfall.animetv.action.SYNC_TO_GOOGLE_DRIVE", started(SyncGoogleDriveService.Launcher::startSyncToDrive)?.action)
        PrefHelper.get(app).edit().putBoolean("sync_drive", false).commit()
        // With sync switched off, nothing is started.
        assertNull(started(SyncGoogleDriveService.Launcher::startSyncFromDrive))
        PrefHelper.get(app).edit().putBoolean("sync_drive", true).commit()
        AppPrefs.prefs!!.edit().putString("user_id", "").commit()
        assertNull(started(SyncGoogleDriveService.Launcher::startSyncToDrive))
    }

    @Test
    fun fromDriveStoresTheAppFolderFilesOnceAndStops() {
        // One favourites file in the app folder, one history file in the user's visible drive
        // space, and one favourite stored only locally.
        DriveStub.add("favourite", list("tt1"))
        DriveStub.add("history", list("tt9"), space = "drive")
        SyncPrefs.get(app).add("favourite", listOf("tt0"))

        val controller = startService(SyncGoogleDriveService.Launcher::startSyncFromDrive)
        // A second start command while the first sync is still running; the list request count
        // below shows it does not trigger a second listing.
        controller.startCommand(0, 2)
        awaitStopped(controller.get())

        // Local and remote favourites are merged. History stays empty because the file outside
        // appDataFolder is not read.
        assertEquals(setOf("tt0", "tt1"), SyncPrefs.get(app).favourites())
        assertEquals(emptySet<String>(), SyncPrefs.get(app).history())
        assertEquals(1, DriveStub.requests.count { it == "GET /drive/v3/files" })
    }

    @Test
    fun toDrivePullsThenWritesTheFiveListsWithOneTimestamp() {
        // Kept so its id can be compared with the file that exists after the push.
        val favourite = DriveStub.add("favourite", list("tt1"))
        SyncPrefs.get(app).add("favourite", listOf("tt0"))
        SyncPrefs.get(app).add("keywords", listOf("foo"))

        awaitStopped(startService(SyncGoogleDriveService.Launcher::startSyncToDrive).get())

        // The push first pulls Drive's list, so the local set holds both titles.
        assertEquals(setOf("tt0", "tt1"), SyncPrefs.get(app).favourites())
        val requests = DriveStub.requests.toList()
        // The first download comes before the first upload.
        assertTrue(requests.toString(), requests.indexOfFirst { it.startsWith("GET /download/") } <
            requests.indexOfFirst { it.contains("/upload/") })
        // The five list names, in the order the files are compared; files[0] is favourites and
        // files[4] keywords.
        val names = listOf("favourite", "history", "subscribe", "episode_played", "keywords")
        // single() fails unless each name has exactly one file after the sync.
        val files = names.map { DriveStub.byName(it).single() }
        // The existing favourites file is updated in place rather than created anew.
        assertEquals(favourite.id, files[0].id)
        val contents = files.map { JSONObject(it.content) }
        assertEquals("[\"tt0\"]", contents[0].getJSONArray("items").toString())
        assertEquals("[\"foo\"]", contents[4].getJSONArray("items").toString())
        // Every file's date equals the stored last_sync value, so all five share one timestamp.
        val date = AppPrefs.prefs!!.getString("last_sync", null)
        assertEquals(names.map { date }, contents.map { it.getString("date") })
        // All five files are written to the app data space.
        assertTrue(files.all { it.space == "appDataFolder" })
    }

    @Test
    fun watchlistOfTheDetailScreenGoesToDriveAndComesBack() {
        val anime = Anime("202", "Stub Series", "", false, episodes = listOf(Episode("202_1_1", "1", season = 1, number = 1)))
        // A fresh detail screen on each call, so the watchlist button reflects the current stored
        // state.
        fun open() = Robolectric.buildActivity(DetailAnimeActivity::class.java,
            Intent(app, DetailAnimeActivity::class.java).putExtra("anime", anime)).setup().get()
        // Tapping adds title 202 to the local watchlist, which the push then uploads as the
        // favourites file's only item.
        open().addWatchlist.performClick()
        awaitStopped(startService(SyncGoogleDriveService.Launcher::startSyncToDrive).get())
        assertEquals("[\"202\"]", JSONObject(DriveStub.byName("favourite").single().content).getJSONArray("items").toString())

        // Emptying the local anime table drops the watchlist entry, so the button shows the add
        // icon until the pull restores it.
        AnimeDb.getInstance(app).writableDatabase.delete("anime", null, null)
        assertEquals(R.drawable.ic_add_white_24dp, shadowOf(open().addWatchlist.drawable).createdFromResId)
        awaitStopped(startService(SyncGoogleDriveService.Launcher::startSyncFromDrive).get())
        assertEquals(R.drawable.ic_done_white_24dp, shadowOf(open().addWatchlist.drawable).createdFromResId)
    }

    @Test
    fun noSignedInAccountStopsTheService() {
        // Without an account the service stops within startCommand itself, so no polling is needed
        // and the stub sees no request.
        ShadowGoogleSignIn.account = null
        val service = startService(SyncGoogleDriveService.Launcher::startSyncFromDrive).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(emptyList<String>(), DriveStub.requests)
    }
}
