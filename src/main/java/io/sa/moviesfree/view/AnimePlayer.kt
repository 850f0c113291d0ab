/*
 * Starts the player for one episode of a title, with the Anime parceled under "anime" and the
 * episode's position in its list under "episode_index".
 */
package io.sa.moviesfree.view

import android.app.Activity
import android.content.Intent
import io.sa.moviesfree.model.Anime

/** The player of a title's episode. */
class AnimePlayer : BaseActivity() {

    companion object LAUNCHER {
        fun start(activity: Activity, anime: Anime, episodeIndex: Int) {
            val intent = Intent(activity, AnimePlayer::class.java)
            intent.putExtra("anime", anime)
            intent.putExtra("episode_index", episodeIndex)
            activity.startActivity(intent)
        }
    }
}
