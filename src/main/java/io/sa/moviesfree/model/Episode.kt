package io.sa.moviesfree.model

import java.io.Serializable

/**
 * One playable part of a title: [url] is its page (or id), [season] 0 when the source has none,
 * [number] the episode's number in its season.
 */
class Episode(
    var url: String,
    var name: String,
    var type: String? = null,
    var lang: String? = null,
    var title: String? = null,
    var season: Int = 0,
    var number: Int = 0,
    var year: String = "",
    var vFormat: String = "",
    var pageUrl: String = ""
) : Serializable {
    override fun toString() = "Episode($url, $name, s=$season, e=$number)"
}
