/*
 * Callback that receives a whole list of playable links at once.
 */
package unnamed

import io.sa.moviesfree.model.LinkPlay

interface LinkCallback {
    fun onLinks(linkPlays: List<LinkPlay>)
}
