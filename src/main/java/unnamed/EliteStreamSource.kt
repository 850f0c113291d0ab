/*
 * Connects the ELITESTREAM source to the AnimeLoader contract by reporting its identity through
 * getSource.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode

class EliteStreamSource : AnimeLoader() {
    /**
     * Returns a fixed enum constant, so every instance of this loader identifies as the same
     * source.
     */
    override fun getSource(): AnimeSource {
        return AnimeSource.ELITESTREAM
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        TODO("Not yet implemented")
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        TODO("Not yet implemented")
    }

    override fun fetchEpisodes(anime: Anime, season: Int): List<Episode> {
        TODO("Not yet implemented")
    }

}
