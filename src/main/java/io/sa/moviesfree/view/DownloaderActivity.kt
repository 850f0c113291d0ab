/*
 * Opens the downloads screen for a title, sending the whole parceled Anime, episodes included,
 * under the extra key "anime".
 */
package io.sa.moviesfree.view

import android.app.Activity
import android.content.Intent
import io.sa.moviesfree.model.Anime

/** The downloads of a title. */
class DownloaderActivity : BaseActivity() {

    companion object LAUNCHER {
        fun start(activity: Activity, anime: Anime) {
            val intent = Intent(activity, DownloaderActivity::class.java)
            intent.putExtra("anime", anime)
            activity.startActivity(intent)
        }
    }
}
