package unnamed

import android.content.Context
import io.sa.moviesfree.downloadmanager.wrapper.AndroidDownloader
import io.sa.moviesfree.downloadmanager.wrapper.DownloadProvider
import io.sa.moviesfree.downloadmanager.wrapper.Downloader

/** Makes the downloader of the provider chosen in the settings. */
object DownloaderFactory {
    fun create(context: Context): Downloader = when (ConnectivityUtil.getDownloadProvider()) {
        DownloadProvider.ANDROID -> AndroidDownloader(context)
    }
}
