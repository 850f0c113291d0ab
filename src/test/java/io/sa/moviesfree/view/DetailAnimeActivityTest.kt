/*
 * Tests the title detail screen under Robolectric, with TMDB answered by TmdbStub from three
 * catalogue titles. Each screen is opened as the app opens it: Launcher.start is called from a
 * search screen, and the intent it starts is used to build DetailAnimeActivity. Background work is
 * awaited by idleUntil, which keeps running the main looper until a condition holds or ten seconds
 * pass. Tests then read views through the layout's synthetic properties, and check started
 * activities, state stored in AnimeDb and AppPrefs, toasts and dialogs.
 */
package io.sa.moviesfree.view

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import io.sa.moviesfree.R
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.bus.BusEvent
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.CategoryColor
import io.sa.moviesfree.model.Episode
import kotlinx.android.synthetic.main.activity_detail_anime.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Catalogue
import stubs.EntreStub
import stubs.StubServer
import stubs.StubTitle
import stubs.TmdbStub
import java.time.Duration
import java.util.concurrent.CountDownLatch
import unnamed.AnimeDb
import unnamed.AppPrefs
import unnamed.EntrePeliculasyseriesProvider

@RunWith(RobolectricTestRunner::class)
class DetailAnimeActivityTest {

    @Before
    fun serve() {
        // 101 is a film with a trailer and an IMDb id; 202 a series of 2 and 3 episodes; 303
        // another Drama series, which becomes 202's only suggestion.
        Catalogue.titles = listOf(
            StubTitle("101", "Stub Movie", "2019", true, listOf("Action", "Drama"), trailers = listOf("k1" to "Trailer 1"), imdbId = "tt0101"),
            StubTitle("202", "Stub Series", "2018", false, listOf("Drama"), listOf(2, 3), listOf("k2" to "Teaser")),
            StubTitle("303", "Other Series", "2020", false, listOf("Drama"), listOf(1))
        )
        TmdbStub.install()
    }

    /**
     * Advances the main looper's clock 20 ms per pass, so delayed posts also run. It then sleeps
     * 10 ms so background threads can deliver before the next check.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /** Opens [anime] as the app does: Launcher.start from another screen. */
    private fun open(anime: Anime): DetailAnimeActivity {
        // Launcher.start needs an activity to start from.
        val from = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        DetailAnimeActivity.Launcher.start(from, anime, null)
        val intent = shadowOf(from).nextStartedActivity
        // idleUntil { true } runs one looper pass, so work posted during setup has run before the
        // test reads views.
        return Robolectric.buildActivity(DetailAnimeActivity::class.java, intent).setup().get().also { idleUntil { true } }
    }

    /**
     * A complete film, so the screen shows its info without loading; its one episode keeps the
     * play button visible.
     */
    private fun movie() = Anime("101", "Stub Movie", "", true, "7.5", "2019", votes = "120", duration = "100 min",
        description = "A film.", episodes = listOf(Episode("m1", "")),
        categories = listOf(Category("28", "Action", CategoryColor(0xFFE53935.toInt()), AnimeSource.THEMOVIEDB)))

    /**
     * Five episodes over two seasons: 2 in season 1 and 3 in season 2.
     */
    private fun series() = Anime("202", "Stub Series", "", false, releaseDate = "2018",
        episodes = listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2, 2 to 3).map { (s, e) -> Episode("202_${s}_$e", "$e", season = s, number = e) })

    /**
     * Takes the next started activity, removing it from the queue, and asserts its class.
     */
    private fun started(a: DetailAnimeActivity, screen: Class<*>): Intent =
        shadowOf(a).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    /**
     * Throws if the row at that position has not been laid out.
     */
    private fun cell(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun movieAndSeriesOpenWithTheirInfoSeasonsAndLastWatchedSeason() {
        val m = open(movie())
        assertEquals("Stub Movie", m.titleAnime.text.toString())
        assertEquals("2019", m.yearInfo.text.toString())
        assertEquals("100 min", m.durationInfo.text.toString())
        assertEquals("Rating :  7.5 ( 120 )", m.rateCount.text.toString())
        assertEquals("Genres: Action", m.categories.text.toString())
        // A film hides episode info, the episode list and the notification button; only play
        // shows.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), listOf(m.episodeInfo, m.episodesContainer, m.notification, m.play).map { it.visibility })

        val anime = series()
        // Last watched is season 2 episode 1, so the screen opens on season 2 with its 3 episodes
        // and colours that row orange.
        AnimeDb.getInstance(m).setLastWatchedEpisode(anime, "202_2_1", true)
        val s = open(anime)
        assertEquals("2 seasons", s.episodeInfo.text.toString())
        assertEquals(View.VISIBLE, s.seasonsView.visibility)
        assertEquals(2, s.seasonsView.adapter!!.itemCount)
        assertEquals(3, s.episodesView.adapter!!.itemCount)
        assertEquals(0xFFFF9800.toInt(), (cell(s.episodesView, 0).background as ColorDrawable).color)
        cell(s.seasonsView, 0).performClick()
        // Tapping season 1 lists its 2 episodes.
        assertEquals(2, s.episodesView.adapter!!.itemCount)
    }

    @Test
    fun incompleteTitleAndPullToRefreshLoadThroughItsLoader() {
        // Only id and title are given; everything else must come from the loader.
        val a = open(Anime("202", "Stub Series", "", false))
        // Waits for trailers, suggestions and the end of the refresh.
        idleUntil { a.videosView.adapter != null && a.suggestion.adapter != null && !a.swipeRefresh.isRefreshing }
        assertEquals("2 seasons" to View.VISIBLE, a.episodeInfo.text.toString() to a.episodeInfo.visibility)
        assertEquals(2, a.episodesView.adapter!!.itemCount)
        assertEquals("Genres: Drama", a.categories.text.toString())
        // Only 303 shares the Drama genre, so it is the single suggestion.
        assertEquals(1, a.suggestion.adapter!!.itemCount)
        assertEquals(1, a.videosView.adapter!!.itemCount)
        cell(a.suggestion, 0).performClick()
        assertEquals("Other Series", started(a, DetailAnimeActivity::class.java).getParcelableExtra<Anime>("anime")!!.title)

        // The stub now serves a third season of 4 episodes; the refresh must refetch to show it.
        Catalogue.titles = Catalogue.titles.map { if (it.id == "202") it.copy(seasons = listOf(2, 3, 4)) else it }
        a.onRefresh()
        idleUntil { a.episodeInfo.text.toString() == "3 seasons" && !a.swipeRefresh.isRefreshing }
        assertEquals(3, a.seasonsView.adapter!!.itemCount)

        // a refresh that finds no episodes hides the play button
        Catalogue.titles = Catalogue.titles.map { if (it.id == "202") it.copy(seasons = emptyList()) else it }
        // With no seasons, the refresh finds no episodes.
        a.onRefresh()
        idleUntil { a.episodesContainer.visibility == View.GONE && !a.swipeRefresh.isRefreshing }
        assertEquals(View.GONE, a.play.visibility)
    }

    @Test
    fun lateLoadedMovieShowsTheImdbItemAndOpensItsTrailer() {
        // The details (with the imdb id) arrive after the screen has drawn its menu.
        val loaded = CountDownLatch(1)
        // Every TMDB answer waits on the latch, so the details arrive only after the screen has
        // drawn its menu.
        StubServer.serve("tmdb") { loaded.await(); TmdbStub.handle(it, "stub-tmdb-key") }
        val a = open(Anime("101", "Stub Movie", "", true))
        // No IMDb id yet, so the item is hidden.
        assertFalse(a.toolbar.menu.findItem(R.id.imbd).isVisible)
        loaded.countDown()
        idleUntil { a.videosView.adapter != null && !a.swipeRefresh.isRefreshing }
        // One more pass, so the menu redraw posted after the load has run.
        idleUntil { true }
        assertTrue(a.toolbar.menu.findItem(R.id.imbd).isVisible)
        cell(a.videosView, 0).performClick()
        val trailer = shadowOf(a).nextStartedActivity
        // The trailer key k1 becomes a YouTube watch address.
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=k1", trailer.action to trailer.dataString)
    }

    @Test
    fun siteTitleShowsTheOtherTitlesOfItsCategoryAsRelated() {
        // Returns the site's base address, used for the first title's server.
        val base = EntreStub.install()
        Catalogue.titles = listOf(StubTitle("e1", "Nadie sabe", "2019", true, listOf("Drama"), servers = listOf("$base/embed/nadie")),
            StubTitle("e2", "Otra vida", "2018", true, listOf("Drama")), StubTitle("e3", "Mar", "2018", true, listOf("Terror")))
        val a = open(EntrePeliculasyseriesProvider().searchSync("nadie").single())
        idleUntil { a.suggestion.adapter != null }
        val related = (0 until a.suggestion.adapter!!.itemCount).map { cell(a.suggestion, it).findViewById<TextView>(R.id.suggestionTitle).text.toString() }
        // The title itself and e2 share Drama; e3, in Terror, is left out.
        assertEquals(listOf("Nadie sabe", "Otra vida"), related)
    }

    @Test
    fun watchlistAndNotificationTogglesPersistAndRedraw() {
        val a = open(series())
        // The watchlist tap is saved at once and swaps the icon to done.
        a.addWatchlist.performClick()
        assertTrue(AnimeDb.getInstance(a).isInWatchlist("202"))
        assertEquals(R.drawable.ic_done_white_24dp, shadowOf(a.addWatchlist.drawable).createdFromResId)
        a.notification.performClick()
        assertEquals("Notifications enabled", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_notifications_4, shadowOf(a.notification.drawable).createdFromResId)

        // A reopened screen reads the saved notification state and shows the selected background.
        val again = open(series())
        assertEquals(R.drawable.bg_button_select, shadowOf(again.notification.background).createdFromResId)
        again.notification.performClick()
        // Both toggles go off again; the last toast comes from the notification button.
        again.addWatchlist.performClick()
        assertEquals("Notifications disabled", ShadowToast.getTextOfLatestToast())
        assertFalse(AnimeDb.getInstance(a).isNotificationEnabled("202") || AnimeDb.getInstance(a).isInWatchlist("202"))
        assertEquals(R.drawable.ic_add_white_24dp, shadowOf(again.addWatchlist.drawable).createdFromResId)
    }

    @Test
    fun actionsStartTheirScreens() {
        val anime = series()
        AnimeDb.getInstance(RuntimeEnvironment.getApplication()).setLastWatchedEpisode(anime, "202_2_1", true)
        val a = open(anime)
        a.play.performClick()
        assertEquals(0, started(a, AnimePlayer::class.java).getIntExtra("episode_index", -1))
        cell(a.episodesView, 1).performClick()
        val player = started(a, AnimePlayer::class.java)
        // Row 1 of season 2 is 2x2, which is index 3 in the full list 1x1, 1x2, 2x1, 2x2.
        assertEquals(3, player.getIntExtra("episode_index", -1))
        assertEquals("Stub Series", (player.getParcelableExtra<Anime>("anime"))!!.title)

        a.download.performClick()
        started(a, DownloaderActivity::class.java)
        a.comments.performClick()
        started(a, CommentActivity::class.java)

        val m = open(movie())
        val text = m.categories.text as Spanned
        // The genres text holds one clickable span per genre, and this film has exactly one.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(m.categories)
        assertEquals("Action", (started(m, AnimeByCategoryActivity::class.java).getSerializableExtra("category") as Category).name)
    }

    @Test
    fun menuClearsHistoryOpensSearchAndImdb() {
        val anime = movie().apply { imdbId = "tt0101" }
        // A last-watched entry exists, which makes the delete item visible.
        AnimeDb.getInstance(RuntimeEnvironment.getApplication()).setLastWatchedEpisode(anime, "m1", true)
        val a = open(anime)
        val menu = a.toolbar.menu
        assertTrue(menu.findItem(R.id.delete).isVisible && menu.findItem(R.id.imbd).isVisible)
        menu.performIdentifierAction(R.id.delete, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Lets the clearing work posted by the dialog button run.
        idleUntil { true }
        // A cleared last-watched id reads back as an empty string.
        assertEquals("", AnimeDb.getInstance(a).getLastWatchedId("101"))
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast())
        // Once history is gone, the delete item is hidden.
        assertFalse(menu.findItem(R.id.delete).isVisible)

        menu.performIdentifierAction(R.id.search, 0)
        started(a, SearchActivity::class.java)
        menu.performIdentifierAction(R.id.imbd, 0)
        val imdb = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.imdb.com/title/tt0101/", imdb.action to imdb.dataString)
    }

    @Test
    fun progressEventRefreshesTheEpisodesAndScrollColoursTheToolbar() {
        // 40 episodes make the screen tall enough to scroll past the poster.
        val anime = series().apply { episodes = (1..40).map { Episode("202_1_$it", "$it", season = 1, number = it) } }
        val a = open(anime)
        // Stored after the screen opened, so only the posted event can make it show.
        AnimeDb.getInstance(a).setLastWatchedEpisode(anime, "202_1_2", true)
        EventBus.getDefault().post(BusEvent.UPDATE_PROGRESS_PLAY_EPISODES)
        idleUntil { true }
        // Row 1 is episode 2, now coloured as last watched.
        assertEquals(0xFFFF9800.toInt(), (cell(a.episodesView, 1).background as ColorDrawable).color)

        // The toolbar title stays empty while the poster is in view.
        assertEquals("", a.toolbar.title.toString())
        // Scrolls one pixel past the poster's height.
        a.scrollView.scrollTo(0, a.poster.height + 1)
        idleUntil { true }
        assertEquals(0xFF666768.toInt(), (a.toolbar.background as ColorDrawable).color)
        assertEquals("Stub Series", a.toolbar.title.toString())
    }

    @Test
    fun adsLoadOnlyWhenEnabledAndNotAdFree() {
        val prefs = AppPrefs.prefs!!
        // True for each slot whose container has had an ad view added.
        fun ads(a: DetailAnimeActivity) = listOf(a.banner, a.bannerBottom, a.nativeAds, a.interactiveAd).map { it.childCount > 0 }

        assertEquals(listOf(false, false, false, false), ads(open(series())))
        // All four ad switches on, plus an interactive ad keyword.
        prefs.edit().putBoolean("top_banner", true).putBoolean("bottom_banner", true).putBoolean("native_ads", true)
            .putBoolean("interactive_ad", true).putString("interactive_ad_keyword", "io.sa.moviesfree").commit()
        assertEquals(listOf(true, true, true, true), ads(open(series())))
        // Premium overrides every ad switch.
        prefs.edit().putBoolean("premium", true).commit()
        assertEquals(listOf(false, false, false, false), ads(open(series())))
    }
}
