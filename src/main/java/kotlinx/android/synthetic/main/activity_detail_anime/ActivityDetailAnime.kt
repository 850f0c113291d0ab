/*
 * The views of layout activity_detail_anime, as the Kotlin Android Extensions plugin (gone from
 * current Kotlin) gave them to an activity: one property per view, found by its id.
 */
@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") // findViewById is @Nullable in android-all

package kotlinx.android.synthetic.main.activity_detail_anime

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.sa.moviesfree.R
import io.sa.moviesfree.ads.BannerWrapper
import io.sa.moviesfree.ads.InteractiveAdView
import io.sa.moviesfree.ads.NativeAdsView
import io.sa.moviesfree.view.widget.ImageViewRatio

/**
 * Every property here is an extension on any Activity. Each read calls findViewById again, with no
 * caching, and the view's type comes from the declared property type.
 */
val Activity.root: View get() = findViewById(R.id.root)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val Activity.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)
/**
 * The id must name a view of the declared class in the layout the activity has set; here that
 * class is ImageViewRatio, which keeps the poster in proportion.
 */
val Activity.poster: ImageViewRatio get() = findViewById(R.id.poster)
val Activity.titleAnime: TextView get() = findViewById(R.id.titleAnime)
val Activity.yearInfo: TextView get() = findViewById(R.id.yearInfo)
val Activity.episodeInfo: TextView get() = findViewById(R.id.episodeInfo)
val Activity.durationInfo: TextView get() = findViewById(R.id.durationInfo)
val Activity.rateCount: TextView get() = findViewById(R.id.rateCount)
val Activity.detailExpand: TextView get() = findViewById(R.id.detailExpand)
/**
 * This is the TextView with the id categories in the layout, found by id. It is not the list
 * Anime.categories, although it has the same name.
 */
val Activity.categories: TextView get() = findViewById(R.id.categories)
val Activity.play: View get() = findViewById(R.id.play)
val Activity.addWatchlist: ImageView get() = findViewById(R.id.addWatchlist)
val Activity.notification: ImageView get() = findViewById(R.id.notification)
val Activity.download: View get() = findViewById(R.id.download)
val Activity.comments: View get() = findViewById(R.id.comments)
val Activity.episodesContainer: View get() = findViewById(R.id.episodesContainer)
/**
 * Seasons and episodes are two separate lists, so the layout must hold both ids.
 */
val Activity.seasonsView: RecyclerView get() = findViewById(R.id.seasonsView)
val Activity.episodesView: RecyclerView get() = findViewById(R.id.episodesView)
val Activity.suggestionContainer: View get() = findViewById(R.id.suggestionContainer)
val Activity.suggestion: RecyclerView get() = findViewById(R.id.suggestion)
val Activity.videosContainer: View get() = findViewById(R.id.videosContainer)
val Activity.videosView: RecyclerView get() = findViewById(R.id.videosView)
/**
 * Two banner slots, top and bottom, both of type BannerWrapper. AppPrefs has a separate switch for
 * each of them.
 */
val Activity.banner: BannerWrapper get() = findViewById(R.id.banner)
val Activity.bannerBottom: BannerWrapper get() = findViewById(R.id.bannerBottom)
/**
 * NativeAdsView.load clears the view and refills it on every call. InteractiveAdView.loadAd fills
 * its slot only when it is passed true and the slot is still empty.
 */
val Activity.nativeAds: NativeAdsView get() = findViewById(R.id.nativeAds)
val Activity.interactiveAd: InteractiveAdView get() = findViewById(R.id.interactiveAd)
