/*
 * Opens the category screen, passing the Category as a Serializable extra under the key
 * "category". The screen must read it back under that same key.
 */
package io.sa.moviesfree.view

import android.content.Context
import android.content.Intent
import io.sa.moviesfree.model.Category

/** The titles of a category. */
class AnimeByCategoryActivity : BaseActivity() {

    companion object LAUNCHER {
        fun start(context: Context, category: Category) {
            val intent = Intent(context, AnimeByCategoryActivity::class.java)
            intent.putExtra("category", category)
            context.startActivity(intent)
        }
    }
}
