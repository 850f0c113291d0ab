package io.sa.moviesfree.api.pelisplay

import io.sa.moviesfree.api.AnimeSource
import unnamed.PelisClient
import unnamed.SiteLoader
import unnamed.readBody

/** Searches and reads pages through the site's client, PelisClient. */
class PelisplayLoader : SiteLoader(AnimeSource.PELISPLAY) {
    override fun searchPage(keyword: String) = PelisClient.getApi().search(keyword).readBody()

    override fun page(url: String, referer: String) = PelisClient.getApi().fetchPage(url, referer).readBody()
}
