/*
 * Loads titles from the VERPELIS source through the shared SiteLoader.
 */
package io.sa.moviesfree.api.verpelis

import io.sa.moviesfree.api.AnimeSource
import unnamed.SiteLoader

class VerpelisLoader : SiteLoader(AnimeSource.VERPELIS)
