package io.sa.moviesfree.downloadmanager.wrapper

import java.util.HashMap

/** Downloads a file into a folder of the app's downloads. */
interface Downloader {

    /** Whether the downloader can take a download now. */
    fun isReady(): Boolean

    /** Starts downloading [url] as [fileName] in [folder], sending [headers] with the request. */
    fun download(url: String, folder: String, fileName: String, headers: HashMap<String, String>)

    /** Tells the user the downloader can't take downloads and where to enable it. */
    fun notifyNotReady()
}
