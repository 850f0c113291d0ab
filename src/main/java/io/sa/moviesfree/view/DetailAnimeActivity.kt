/*
 * Shows the detail screen for one Anime passed in through the intent. It first binds the title,
 * poster, categories, rating and info from what that anime already holds. When the anime is
 * incomplete or the user pulls to refresh, it loads full info through the anime's own loader on
 * RxJava, and on success starts separate loads for episodes, related titles and videos. Each
 * subscription goes into one CompositeDisposable that onDestroy disposes, and every result is
 * handled on the main thread. The mAnime field is the shared state: loaders replace or mutate it,
 * and each bind or update method rereads it, so views are recomputed rather than patched.
 */
package io.sa.moviesfree.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.R
import io.sa.moviesfree.ads.BannerWrapper
import io.sa.moviesfree.bus.BusEvent
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.Video
import io.sa.moviesfree.view.widget.ImageViewRatio
import io.sa.moviesfree.view.widget.MovieGridLayoutManager

import kotlinx.android.synthetic.main.activity_detail_anime.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import unnamed.AnimeDb
import unnamed.AnimeLoader
import unnamed.AppPrefs
import unnamed.ColorUtil
import unnamed.ConnectivityUtil
import unnamed.EpisodeAdapter
import unnamed.ImageBlur
import unnamed.ImageLoader
import unnamed.Logger
import unnamed.OnDataChanged
import unnamed.SeasonAdapter
import unnamed.SpacingItemDecoration
import unnamed.SuggestionAdapter
import unnamed.ThemeUtil
import unnamed.VideoAdapter

/**
 * Views such as poster, toolbar and episodesView are synthetic properties from
 * activity_detail_anime, so they can be touched only after setContentView in onCreate.
 */
class DetailAnimeActivity: BaseActivity() {

    /**
     * Set from the intent in onCreate, replaced wholesale by onAnimeLoaded, and mutated in place
     * by the episode and suggestion callbacks.
     */
    private lateinit var mAnime: Anime
    private lateinit var mLoader: AnimeLoader
    /**
     * Set by pull-to-refresh so needsRefresh forces a reload even for a complete anime; only
     * onAnimeLoaded clears it, so after an error the next loadAnime call still reloads.
     */
    private var refreshing = false
    /**
     * Scroll offset at which the toolbar turns opaque; it stays 0 until the first layout pass, so
     * until then any scroll event counts as past the poster.
     */
    private var posterHeight = 0
    private lateinit var animeDb: AnimeDb
    private var fromNews = false
    /**
     * Cache of fetched videos: once it is non-empty, loadVideos shows it instead of fetching
     * again, and onVideosLoaded appends to it rather than replacing it.
     */
    private val videos = ArrayList<Video>()
    /**
     * Holds every load subscription so onDestroy can cancel them all at once and no callback
     * touches views after the activity is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Season shown in the episode grid; getEpisodesForSeason filters by it, and showEpisodes
     * resets it to the last-watched season each time it runs.
     */
    private var season = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From Lollipop on, the layout extends under a transparent status bar so the poster header
        // reaches the top edge; onScrollChanged later colors the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }

        // The !! makes a launch without the "anime" extra throw here; Launcher.start always puts
        // it.
        mAnime = intent.getParcelableExtra<Anime>("anime")!!
        fromNews = intent.getBooleanExtra("from_news", false)
        // The loader is taken from the initial anime and kept even after onAnimeLoaded replaces
        // mAnime.
        mLoader = mAnime.loader
        // Must be set before updateWatchlistButtons, which queries it during setup.
        animeDb = AnimeDb.getInstance(this)
        setContentView(R.layout.activity_detail_anime)
        // Must match the name Launcher.start passes to makeSceneTransitionAnimation so the poster
        // animates between the two screens.
        ViewCompat.setTransitionName(poster, "poster")

        setupToolbar()
        setupSwipeRefresh()
        setupPosterLayoutListener()
        updateWatchlistButtons()
        setupScrollListener()
        setupClickListeners()
        // Binding runs before loading so the screen first shows what the intent carried, while
        // loadAnime fetches the rest if needed.
        bindAnimeInfo()
        loadAnime()

    }

    /**
     * Items are only inflated here; onPrepareOptionsMenu decides which of them are visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Disposing first stops pending load callbacks from reaching views that are being torn down.
     */
    override fun onDestroy() {
        disposables.dispose()
        banner.destroy()
        bannerBottom.destroy()
        Logger.debug("DetailAnimeActivity", "onDestroy")
        super.onDestroy()
    }

    /**
     * Delivered only while registered, between onResume and onPause; any other event value is
     * ignored.
     */
    @Suppress("unused")
    @Subscribe
    fun onEvent(event: BusEvent) {
        if (event == BusEvent.UPDATE_PROGRESS_PLAY_EPISODES) {
            refreshEpisodes()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.delete -> showDeleteHistoryDialog()
            R.id.search -> openSearch()
            R.id.imbd -> openImdb()
        }
        // Every item, handled here or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Exceptions from EventBus are printed and ignored so pausing never crashes on
        // registration state.
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        destroyBanners()
        super.onPause()
    }

    /**
     * Runs again after each invalidateOptionsMenu, so these flags follow the current mAnime and
     * the stored history.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.search)?.let {
            it.isVisible = ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed()
        }
        menu?.findItem(R.id.delete)?.let {
            // Clear-history is offered only when the database holds history for this anime's url.
            it.isVisible = animeDb.hasHistory(mAnime.url)
        }
        menu?.findItem(R.id.imbd)?.let {
            it.isVisible = !mAnime.imdbId.isNullOrEmpty()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Rebinding the grid on resume lets it show progress recorded while another screen, such
        // as the player, was on top.
        refreshEpisodes()
        loadBanner()
        loadBottomBanner()
        setupNativeAds()
        loadInteractiveAd()
    }

    /**
     * Reads the current watchlist flag, writes its inverse, then redraws both buttons from the
     * database; the button is disabled while this runs.
     */
    fun onAddWatchlistClick(view: View) {
        addWatchlist.isEnabled = false
        val watchlist = animeDb.isInWatchlist(mAnime.url)
        animeDb.setWatchlist(mAnime, !watchlist)
        updateWatchlistButtons()
        addWatchlist.isEnabled = true
    }

    fun onCommentsClick(view: View) {
        CommentActivity.LAUNCHER.start(this, mAnime)
    }

    fun onDownloadClick(view: View) {
        DownloaderActivity.LAUNCHER.start(this, mAnime)
    }

    /**
     * The toast is picked from the state before the toggle: notifications enabled before means
     * they are now disabled.
     */
    fun onNotificationClick(view: View) {
        val notification = animeDb.isNotificationEnabled(mAnime.url)
        Toast.makeText(
            this, if (notification) R.string.notification_disabled else
                R.string.notification_enabled, Toast.LENGTH_SHORT
        ).show()
        animeDb.setNotification(mAnime, !notification)
        updateWatchlistButtons()
    }

    fun onPlayClick(view: View) {
        // The play button is visible only when episodes is non-empty (updatePlayButton).
        playEpisode(mAnime.episodes[0].url)
    }

    /**
     * Called on every global layout pass, so posterHeight follows the poster if it resizes.
     */
    fun onPosterLaidOut() {
        posterHeight = poster.height
    }

    /**
     * The toolbar is transparent (color 0) while scrollY is below posterHeight and takes a fixed
     * opaque color once at or past it. Example: posterHeight 600, scrollY 599 gives 0 and an empty
     * title; scrollY 600 gives the opaque color and the anime title. ColorUtil.isLight picks the
     * status bar style for that color.
     */
    fun onScrollChanged(
        v: NestedScrollView?, scrollX: Int, scrollY: Int,
        oldScrollX: Int, oldScrollY: Int
    ) {
        val colorPrimary = if (scrollY >= posterHeight) {
            Color.parseColor("#666768")
        } else {
            0
        }
        toolbar.setBackgroundColor(colorPrimary)
        setStatusBarLight(ColorUtil.isLight(colorPrimary))
        toolbar.title = if (colorPrimary == 0) "" else mAnime.title
    }

    /**
     * Marking refreshing makes needsRefresh true, so loadAnime reloads even a complete anime.
     */
    fun onRefresh() {
        refreshing = true
        loadAnime()
    }

    /**
     * Stops the spinner but leaves refreshing set, so the next loadAnime call still reloads.
     */
    private fun onLoadAnimeError(e: Throwable) {
        Logger.error(Exception(e))
        swipeRefresh.isRefreshing = false
    }

    /**
     * mAnime is replaced before binding so every later step reads the fresh object; the three
     * follow-up loads are given this anime, which is why they start only here.
     */
    private fun onAnimeLoaded(anime: Anime) {
        mAnime = anime
        refreshing = false
        // The IMDb item depends on the loaded imdbId.
        invalidateOptionsMenu()
        bindAnimeInfo()
        loadEpisodes()
        loadRelated()
        loadVideos()
    }

    /**
     * episodeCount is taken from the loaded list's size and shown by updateInfo; play, download
     * and the bottom banner are redrawn because they depend on the list or on isMovie.
     */
    private fun onEpisodesLoaded(episodes: List<Episode>) {
        mAnime.episodes = episodes
        mAnime.episodeCount = episodes.size
        swipeRefresh.isRefreshing = false
        showEpisodes()
        updatePlayButton()
        updateDownloadButton()
        loadBottomBanner()
        updateInfo()
    }
    /**
     * Error handler for loadEpisodes; without retry, one failure only logs.
     */
    fun logError(e: Throwable){
        Logger.error(Exception(e))
    }

    /**
     * Stores the related list on mAnime so later rebinds from bindAnimeInfo show it too.
     */
    private fun onSuggestionsLoaded(related: List<Anime>) {
        mAnime.suggestions = related
        loadSuggestions()
    }

    private fun logSuggestionsError(e: Throwable) {
        Logger.error(Exception(e))
    }

    /**
     * An empty result leaves the section untouched; a non-empty one is appended to the cache and
     * the whole cache is shown.
     */
    private fun onVideosLoaded(list: List<Video>) {
        if (list.isNotEmpty()) {
            videos.addAll(list)
            showVideos(videos)
        }
    }

    private fun logVideosError(e: Throwable) {
        Logger.error(Exception(e))
    }

    /**
     * Linear search by url; an unknown id falls back to index 0, so the player starts at the first
     * episode. Example: urls [a, b, c] with id c gives 2, with id z gives 0.
     */
    private fun findEpisodeIndex(episodeId: String): Int {
        for ((i, episode) in mAnime.episodes.withIndex()) {
            if (episode.url == episodeId) {
                return i
            }
        }
        return 0
    }

    /**
     * Runs from onCreate with the intent's anime and again after each successful load, rebuilding
     * every section from mAnime.
     */
    private fun bindAnimeInfo() {
        titleAnime.text = mAnime.title
        updateInfo()
        // PosterTarget also blurs the loaded image into the screen background.
        ImageLoader.load(poster, mAnime.poster, PosterTarget(poster))
        // A blank description keeps whatever text the view already shows.
        if (mAnime.description.isNotEmpty()) {
            detailExpand.text = mAnime.description
        }
        // Movies get no notification toggle.
        notification.visibility = if (mAnime.isMovie) GONE else VISIBLE
        bindCategories()
        updateRating()
        showEpisodes()
        loadSuggestions()
        updatePlayButton()
    }

    /**
     * Returns the distinct episode.season values in first-seen order; episode.season is what
     * getEpisodesForSeason compares to season. Example: seasons [1, 1, 2, 2, 3] give [1, 2, 3].
     */
    private fun getSeasons(): List<Int> {
        val seasons = ArrayList<Int>()
        for (episode in mAnime.episodes) {
            if (seasons.indexOf(episode.season) == -1) {
                seasons.add(episode.season)
            }
        }
        return seasons
    }

    private fun setupNativeAds() {
        // Native ads load only when enabled in prefs, content is enabled and allowed, and the user
        // is not ad-free; otherwise the view is hidden.
        if (AppPrefs.isNativeAdsEnabled() && ConnectivityUtil.isContentAllowed() &&
            ConnectivityUtil.isContentEnabled() && !ConnectivityUtil.isAdFree()
        ) {
            nativeAds.setTextRemoveAds(getString(R.string.remove_ads))
            nativeAds.setShowRemoveAd(ConnectivityUtil.canRemoveAds() && AppPrefs.shouldShowRemoveAd())
            nativeAds.setConfigBannerWhenNativeFail(AppPrefs.getBannerConfig())
            nativeAds.load()
        } else {
            nativeAds.visibility = GONE
        }
    }

    /**
     * Each flag is queried twice, once for the icon and once for the background; both buttons
     * share the same selected and unselected backgrounds.
     */
    private fun updateWatchlistButtons() {
        addWatchlist.setImageResource(
            if (animeDb.isInWatchlist(mAnime.url)) R.drawable.ic_done_white_24dp
            else R.drawable.ic_add_white_24dp
        )
        addWatchlist.setBackgroundResource(
            if (animeDb.isInWatchlist(mAnime.url)) R.drawable.bg_button_select else
                R.drawable.bg_button_unselect
        )
        notification.setImageResource(
            if (animeDb.isNotificationEnabled(mAnime.url)) R.drawable.ic_notifications_4
            else R.drawable.ic_notifications_off_24px
        )
        notification.setBackgroundResource(
            if (animeDb.isNotificationEnabled(mAnime.url)) R.drawable.bg_button_select else
                R.drawable.bg_button_unselect
        )
    }

    /**
     * Reached only through the menu item that onPrepareOptionsMenu shows when imdbId is non-empty.
     */
    private fun openImdb() {
        val customTabsIntent: CustomTabsIntent = CustomTabsIntent.Builder().build()
        val urlImdb = "https://www.imdb.com/title/${mAnime.imdbId}/"
        customTabsIntent.launchUrl(this, Uri.parse(urlImdb))
    }

    private fun setupClickListeners() {
        addWatchlist.setOnClickListener(this::onAddWatchlistClick)
        comments.setOnClickListener(this::onCommentsClick)
        download.setOnClickListener(this::onDownloadClick)
        notification.setOnClickListener(this::onNotificationClick)
        play.setOnClickListener(this::onPlayClick)
    }

    private fun updatePlayButton() {
        // Hidden when content is disabled or not allowed, as well as when there are no episodes;
        // shown otherwise.
        if (!ConnectivityUtil.isContentEnabled() || !ConnectivityUtil.isContentAllowed() || mAnime.episodes.isEmpty()) {
            // With no episodes there is nothing to play, so the button is hidden.
            play.visibility = GONE
        } else if (mAnime.episodes.isNotEmpty() && ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed()) {
            play.visibility = VISIBLE
        }
    }

    /**
     * Example: rating 8.1 and votes 120 give the rating label followed by ":  8.1 ( 120 )". The
     * text is set even when the view is hidden for an empty rating.
     */
    private fun updateRating() {
        rateCount.visibility = if (mAnime.rating.isEmpty()) GONE else VISIBLE
        rateCount.text = "${getString(R.string.rating)} :  ${mAnime.rating}" +
                " ( ${mAnime.votes} )"
    }

    private fun openSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun loadSuggestions() {
        // Shown only with a non-empty list while content is enabled and allowed; a new adapter and
        // layout manager are built on each call.
        if (mAnime.suggestions.isNotEmpty() && ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed()) {
            suggestionContainer.visibility = VISIBLE
            val adapter = SuggestionAdapter(this, mAnime.suggestions)
            val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            suggestion.adapter = adapter
            suggestion.layoutManager = layoutManager
            // Removing the old decoration before adding one keeps repeated calls from stacking
            // spacing.
            if (suggestion.itemDecorationCount > 0) {
                suggestion.removeItemDecorationAt(0)
            }
            suggestion.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Half the padding on each side of each item adds up to a full padding gap
                    // between neighbours.
                    outRect.right = resources.getDimensionPixelOffset(
                        R.dimen
                            .padding
                    ) / 2
                    outRect.left = resources.getDimensionPixelOffset(
                        R.dimen
                            .padding
                    ) / 2
                }
            })
        } else {
            suggestionContainer.visibility = GONE
        }
    }

    /**
     * Movies show a duration; series show either a season count or episode progress.
     */
    private fun updateInfo() {
        Logger.debug("MYANIMELIST", mAnime.toString())
        yearInfo.visibility = if (mAnime.releaseDate.isEmpty()) GONE else VISIBLE
        yearInfo.text = mAnime.releaseDate
        if (!mAnime.isMovie) {
            val seasons = getSeasons()
            // More than one distinct season shows a count, such as "3" and the seasons label.
            if (seasons.size > 1) {
                episodeInfo.text = seasons.size.toString() + " " + getString(R.string.seasons)
                episodeInfo.visibility = VISIBLE
            } else {
                // Example: totalEpisodes "24" with episodeCount 12 gives "12 / 24"; with empty
                // totalEpisodes it gives "Ep 12"; episodeCount 0 hides the view.
                episodeInfo.text =
                    if (mAnime.totalEpisodes.isNotEmpty()) "${mAnime.episodeCount} / " +
                            mAnime.totalEpisodes else "Ep ${mAnime.episodeCount}"
                episodeInfo.visibility = if (mAnime.episodeCount > 0) VISIBLE else GONE
            }
            durationInfo.visibility = GONE
        } else {
            // An empty duration leaves durationInfo's visibility as it was.
            if (mAnime.duration.isNotEmpty()) {
                durationInfo.text = mAnime.duration
                durationInfo.visibility = VISIBLE
            }
            episodeInfo.visibility = GONE
        }
    }

    /**
     * An empty list changes nothing; otherwise the horizontal list and its single spacing
     * decoration are rebuilt, as in loadSuggestions.
     */
    private fun showVideos(list: List<Video>) {
        if (list.isNotEmpty()) {
            videosContainer.visibility = VISIBLE
            val adapter = VideoAdapter(list)
            videosView.adapter = adapter
            videosView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            if (videosView.itemDecorationCount > 0) {
                videosView.removeItemDecorationAt(0)
            }
            videosView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect, view: View, parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.left = resources.getDimensionPixelOffset(R.dimen.padding) / 2
                    outRect.right = resources.getDimensionPixelOffset(R.dimen.padding) / 2
                }
            })
        }
    }

    private fun loadInteractiveAd() {
        // Besides the usual content and ad-free checks, the configured keyword must contain this
        // app's id.
        if (AppPrefs.isInteractiveAdEnabled() && AppPrefs.getInteractiveAdKeyword()
                .contains(ConnectivityUtil.getAppId()) && ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed() && !ConnectivityUtil.isAdFree()
        ) {
            interactiveAd.loadAd(true, AppPrefs.getInteractiveAdId())
        }
    }

    /**
     * Invalidating the menu re-checks the delete-history item; episodesView only ever gets an
     * EpisodeAdapter, from showEpisodes, which is cast to OnDataChanged to refresh it in place.
     */
    private fun refreshEpisodes() {
        invalidateOptionsMenu()
        if (!mAnime.isMovie && episodesView.adapter != null) {
            (episodesView.adapter as OnDataChanged).onDataChanged()
        }
    }

    private fun setupPosterLayoutListener() {
        // The listener is never removed, so it fires on every layout pass.
        poster.viewTreeObserver.addOnGlobalLayoutListener {
            onPosterLaidOut()
        }
    }

    private fun setupScrollListener() {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView?,
                                               scrollX: Int, scrollY: Int,
                                               oldScrollX: Int, oldScrollY: Int ->
            onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
        })
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(ThemeUtil.getColor(this, R.attr.colorPrimary))
        // A pull sets refreshing and forces loadAnime to reload.
        swipeRefresh.setOnRefreshListener {
            onRefresh()
        }
    }

    private fun setupToolbar() {
        // The title starts empty; onScrollChanged fills it in once the poster scrolls away.
        toolbar.title = ""
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun needsRefresh(): Boolean {
        // True for an anime still missing info or after a pull to refresh.
        return mAnime.isIncomplete || refreshing
    }

    private fun loadAnime() {
        if (needsRefresh()) {
            swipeRefresh.isRefreshing = true
            // retry(7) resubscribes up to seven times after an error, so onLoadAnimeError sees
            // only the eighth failure.
            val subscribe = mLoader.loadAnimeInfo(mAnime)
                .retry(7)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAnimeLoaded, this::onLoadAnimeError)
            disposables.add(subscribe)
        }
    }

    private  fun loadEpisodes() {
        // Runs on the computation scheduler without retry.
        val subscribe = mLoader.loadEpisodes(mAnime)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onEpisodesLoaded,this::logError)
        disposables.add(subscribe)
    }

    private  fun loadRelated() {
        // Retries up to seven times like loadAnimeInfo, then only logs.
        val subscribe = mLoader.fetchRelated(mAnime)
            .retry(7)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSuggestionsLoaded, this::logSuggestionsError)
        disposables.add(subscribe)
    }

    private fun loadVideos() {

        // With cached videos the fetch is skipped and the cache is shown again, so a refresh does
        // not duplicate entries.
        if (videos.isEmpty()) {
            val subscribe = mLoader.fetchVideos(mAnime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVideosLoaded, this::logVideosError)
            disposables.add(subscribe)
        } else {

            showVideos(videos)
        }
    }

    /**
     * The player gets the episode's position in mAnime.episodes, not its url; each play also logs
     * a "Play" analytics event with no parameters.
     */
    private fun playEpisode(episodeId: String) {
        AnimePlayer.LAUNCHER.start(this, mAnime, findEpisodeIndex(episodeId))
        val firebase = FirebaseAnalytics.getInstance(this)
        firebase.logEvent("Play", Bundle.EMPTY)
    }

    private fun loadBanner() {
        // The top banner uses the small size and the shared banner config; the same checks as
        // native ads apply.
        if (AppPrefs.isTopBannerEnabled() && ConnectivityUtil.isContentAllowed() &&
            ConnectivityUtil.isContentEnabled() && !ConnectivityUtil.isAdFree()
        ) {
            banner.setSize(BannerWrapper.BannerSize.SMALL)
            banner.load(AppPrefs.getBannerConfig())
            banner.show()
        } else {
            banner.visibility = GONE
        }
    }

    /**
     * On confirm, resets the stored last-watched episode, then refreshEpisodes redraws progress
     * and re-checks the delete item.
     */
    private fun showDeleteHistoryDialog() {
        val dialog = MaterialDialog(this)
        dialog.title(R.string.title_clear_history)
        dialog.message(R.string.message_clear_history)
        dialog.positiveButton(R.string.yes) {
            it.dismiss()
            animeDb.setLastWatchedEpisode(mAnime, "", false)
            refreshEpisodes()
            Toast.makeText(this, R.string.clear_history_success, Toast.LENGTH_SHORT).show()
        }
        dialog.negativeButton(R.string.cancel) {
            it.dismiss()
        }
        dialog.show()
    }

    private fun loadBottomBanner() {
        // The large bottom banner is skipped for movies, as well as under the usual content and
        // ad-free checks.
        if (AppPrefs.isBottomBannerEnabled() && mAnime.isMovie.not() && ConnectivityUtil.isContentAllowed() &&
            ConnectivityUtil.isContentEnabled() && !ConnectivityUtil.isAdFree()
        ) {
            bannerBottom.load(AppPrefs.getBannerConfig())
            bannerBottom.setSize(BannerWrapper.BannerSize.LARGE)
            bannerBottom.show()
        } else {
            bannerBottom.visibility = GONE
        }
    }

    /**
     * Called on every pause; onDestroy destroys both banners again.
     */
    private fun destroyBanners() {
        banner.destroy()
        bannerBottom.destroy()
    }


    /**
     * Example: categories Action and Drama build "Action, Drama, ", trim gives "Action, Drama,"
     * and dropping the last char gives "Action, Drama", after the category label.
     */
    private fun bindCategories() {
        if (mAnime.categories.isNotEmpty() && ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed()) {
            categories.visibility = VISIBLE
            val stringBuilder = StringBuilder()
            for (category in mAnime.categories) {
                stringBuilder.append("${category.name}, ")
            }
            val genre = stringBuilder.toString().trim().toString()
            val categories = "${getString(R.string.category)} ${
                genre.substring(
                    0,
                    genre.length - 1
                )
            }"
            val spannableString = SpannableString(categories)
            for (category in mAnime.categories) {
                // indexOf is case-sensitive and takes the first match; each found name gets a
                // clickable span and a span with its own category color.
                val start = categories.indexOf(category.name, 0, false)
                val length = category.name.length
                if (start >= 0) {
                    spannableString.setSpan(
                        CategorySpan(
                            this,
                            category
                        ), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        ForegroundColorSpan(category.color.value),
                        start,
                        start + length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            this.categories.text = spannableString
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            this.categories.movementMethod = LinkMovementMethod()
        } else {
            categories.visibility = GONE
        }
    }

    /**
     * Returns a season number: that of the episode whose url matches the stored last-watched id,
     * or else the first season in getSeasons order.
     */
    private fun getLastWatchedEpisode(): Int {
        val db = AnimeDb.getInstance(this)
        val lastId = db.getLastWatchedId(mAnime.url)
        for (episode in mAnime.episodes) {
            if (episode.url == lastId) {
                return episode.season
            }
        }
        return getSeasons()[0]
    }

    /**
     * When content is disabled or not allowed, the visibility is left unchanged.
     */
    private fun updateDownloadButton() {
        if (ConnectivityUtil.isContentEnabled() && ConnectivityUtil.isContentAllowed()) {
            download.visibility = if (mAnime.episodes.isEmpty()) GONE else VISIBLE
        }
    }

    /**
     * Keeps list order, so episodes appear as loaded within the chosen season.
     */
    private fun getEpisodesForSeason(): List<Episode> {
        val episodes = ArrayList<Episode>()
        for (episode in mAnime.episodes) {
            if (episode.season == season) {
                episodes.add(episode)
            }
        }
        return episodes
    }

    /**
     * Hidden for movies, with no episodes, or when content is disabled or not allowed; otherwise
     * it builds the season strip starting at the last-watched season.
     */
    private fun showEpisodes() {
        if (mAnime.isMovie || !ConnectivityUtil.isContentEnabled() || !ConnectivityUtil.isContentAllowed() ||
            !mAnime.episodes.isNotEmpty()
        ) {
            episodesContainer.visibility = GONE
        } else {
            episodesContainer.visibility = VISIBLE
            Logger.debug("EPISODE", mAnime.episodes.toString())
            Logger.debug("SEASON", getSeasons().toString())
            season = getLastWatchedEpisode()
            val seasons = getSeasons()
            val adapter = SeasonAdapter(seasons, season)
            // The episode grid's adapter, layout manager and spacing are set only inside this
            // season-selected callback.
            adapter.setOnSeasonSelected {
                season = it
                val episodeAdapter =
                    EpisodeAdapter(this, mAnime.url, getEpisodesForSeason()) { episodeId ->
                        playEpisode(episodeId)
                    }
                episodesView.adapter = episodeAdapter
                // The same span count drives both the grid and SpacingItemDecoration so spacing
                // matches the columns.
                val spanCount = resources.getInteger(R.integer.episode_span_count)
                episodesView.layoutManager = MovieGridLayoutManager(this, spanCount)
                if (episodesView.itemDecorationCount > 0) {
                    episodesView.removeItemDecorationAt(0)
                }
                episodesView.addItemDecoration(
                    SpacingItemDecoration(resources.getInteger(R.integer.episode_span_count),
                    resources.getDimensionPixelOffset(R.dimen.padding_episode)))
                episodesView.setHasFixedSize(false)
            }
            seasonsView.adapter = adapter
            seasonsView.layoutManager =
                LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            // The season strip is hidden when there is only one season.
            seasonsView.visibility = if (seasons.size > 1) VISIBLE else GONE
        }
    }



    /**
     * Shows the loaded bitmap in the poster, then sets a blurred copy as the root background; a
     * null resource gives a BitmapDrawable with no bitmap.
     */
    inner class PosterTarget(poster: View) : BitmapImageViewTarget(poster as ImageViewRatio) {
        override fun setResource(resource: Bitmap?) {
            super.setResource(resource)
            val bitmap = resource?.let { ImageBlur.blur(it, this@DetailAnimeActivity) }
            root.background = BitmapDrawable(resources, bitmap)
        }
    }

    /**
     * Opens the list for this category when its span in the categories text is tapped.
     */
    class CategorySpan(private val context: Context, private val category: Category) : ClickableSpan() {

        override fun onClick(widget: View) {
            AnimeByCategoryActivity.LAUNCHER.start(context, category)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Drops the default link underline and sets the link color from accent_color.
            ds.isUnderlineText = false
            ds.linkColor = ContextCompat.getColor(context, R.color.accent_color)
        }
    }

    companion object Launcher {

        /**
         * Puts the anime and a from_news flag, which is derived from whether the title is empty.
         * With a poster view it starts the activity with a shared-element transition; otherwise it
         * starts normally.
         */
        fun start(activity: Activity, anime: Anime, poster: View?) {
            val intent = Intent(activity, DetailAnimeActivity::class.java)
            intent.putExtra("anime", anime)
            intent.putExtra("from_news", anime.title.isEmpty())
            if (poster != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, poster,
                    "poster")
                ContextCompat.startActivity(activity, intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }
}
