/*
 * Loads titles from the PELISHOUSE source through the shared SiteLoader.
 */
package io.sa.moviesfree.api.pelishouse

import io.sa.moviesfree.api.AnimeSource
import unnamed.SiteLoader

class PelishouseLoader : SiteLoader(AnimeSource.PELISHOUSE)
