/*
 * Exposes the PELISPLUS2 base URL as one shared value, read when the object is first initialised.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource

object PelisPlusUrlHolder {
    val url: String = AnimeSource.PELISPLUS2.url
}
