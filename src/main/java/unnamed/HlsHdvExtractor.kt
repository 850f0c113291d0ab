package unnamed

import android.content.Context

/** The player of hls.hdv.fun, where TmdbLoader points a movie by its IMDb id. */
object HlsHdvExtractor : EmbedExtractor() {

    fun baseUrl(): String = AppPrefs.url("url_hls_hdv", "https://hls.hdv.fun")

    fun extract(context: Context, url: String, label: String, mg: LinkCallback) = extract(url, label, mg)
}
