/*
 * Opens the comments screen for a title from an Activity, passing the parceled Anime under the
 * extra key "anime".
 */
package io.sa.moviesfree.view

import android.app.Activity
import android.content.Intent
import io.sa.moviesfree.model.Anime

/** The comments on a title. */
class CommentActivity : BaseActivity() {

    companion object LAUNCHER {
        fun start(activity: Activity, anime: Anime) {
            val intent = Intent(activity, CommentActivity::class.java)
            intent.putExtra("anime", anime)
            activity.startActivity(intent)
        }
    }
}
