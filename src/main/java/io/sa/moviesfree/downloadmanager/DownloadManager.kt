/*
 * Saves an episode video under a per-anime subfolder of the public Downloads directory and hands
 * the transfer to a Downloader from DownloaderFactory. Creating the manager immediately loads a
 * rewarded ad, which download may show and then replace with a freshly loaded one. download checks
 * three things in order: storage is mounted, the target file does not exist yet, and the
 * downloader is ready. Any failed check ends with a message and no request. The companion shows a
 * single-choice dialog that stores the chosen DownloadProvider and calls back the caller.
 */
package io.sa.moviesfree.downloadmanager

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.firebase.analytics.FirebaseAnalytics
import io.sa.moviesfree.R

import io.sa.moviesfree.ads.XyzInterstitial
import io.sa.moviesfree.downloadmanager.wrapper.DownloadProvider
import io.sa.moviesfree.downloadmanager.wrapper.Downloader
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import unnamed.AppPrefs
import unnamed.ConnectivityUtil
import unnamed.DownloaderFactory

import java.io.File
import java.util.HashMap
import java.util.Locale

class DownloadManager(private val context: Context) {

    /**
     * Assigned in init, so it is set before download can run, and reassigned after each time it is
     * shown.
     */
    private lateinit var rewarded: XyzInterstitial

    companion object {


        fun showProviderChooser(context: Context, onChangeDownloader: () -> Unit) {
            val downloadProvider = ConnectivityUtil.getDownloadProvider()
            val downloaders = DownloadProvider.values()
            val selectedIndex = downloaders.indexOf(downloadProvider)
            MaterialDialog(context)
                .title(R.string.settings_download_provider)
                .listItemsSingleChoice(items = downloaders.map { it.toString() }, waitForPositiveButton = false, initialSelection = selectedIndex) { _, index, _ ->
                    ConnectivityUtil.setDownloadProvider(downloaders[index])
                    onChangeDownloader()
                }
                .show()
        }
    }


    init {
        initRewardedAd()
    }

    /**
     * Folder where downloaded episodes are stored.
     */
    private val downloadFolder: File by lazy {

        // Lazy, so the folder is created only on first use; mkdir's result is not checked.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AnimeFLV")
        file.mkdir()
        file
    }

    /**
     * Downloads the episode video into the anime's folder, showing a rewarded ad when allowed.
     */
    fun download(linkPlay: LinkPlay, anime: Anime, episode: Episode) {

        // Check if Download folder is available to read and write files;
        val state = Environment.getExternalStorageState()
        val externalStorageWritable = (Environment.MEDIA_MOUNTED == state)
        if (!externalStorageWritable) {
            Toast.makeText(context, R.string.downloadHelper_downloadVideo_externalMounted_error, Toast.LENGTH_SHORT).show()
            return
        }


        // Strips or replaces punctuation to build the folder name; for example "Big Cat: Go-Go!"
        // becomes "big cat go go".
        val animeName = anime.title.replace(":", "")
                .replace("-", " ")
                .replace("!", "")
                .replace("_", "")
                .replace("?", " ")
                .replace("'", "")
                .lowercase(Locale.ROOT)

        // trim removes only leading and trailing spaces, so a run of inner spaces left by the
        // replacements stays. This relative name is passed to the downloader as well.
        val animeFolderPath = animeName.trim()

        // file for each anime
        val folder = File(downloadFolder, animeFolderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        val downloader: Downloader = DownloaderFactory.create(context)

        //check local file before send request
        val localFileName =  "${episode.number}_${linkPlay.quality}_${linkPlay.server}.mp4"
        val localFile = File(folder, localFileName)
        val localFileExists = localFile.exists()
        if (localFileExists) {

            MaterialDialog(context)
                .message(R.string.file_allready_exists)
                .positiveButton(R.string.ok)
                .show()

            return
        }

        if (downloader.isReady()) {

            // show ads and request video download
            if (rewarded.isLoaded() && AppPrefs.instance.isRewardedEnabled() && !ConnectivityUtil.isPremium() && ConnectivityUtil.isWifi() && ConnectivityUtil.isOnline()) {
                rewarded.show()
                initRewardedAd()
            }

            //prepare some Headers for request download

            val headers = HashMap<String, String>()
            if (linkPlay.referer.isNotEmpty()) {
                headers["Referer"] = linkPlay.referer
            }
            if (linkPlay.origin.isNotEmpty()) {
                headers["Origin"] = linkPlay.origin
            }
            if (linkPlay.range.isNotEmpty()) {
                headers["Range"] = linkPlay.range
            }
            downloader.download(linkPlay.url, animeFolderPath, localFileName, headers)
            logDownloadEvent()


        }else{
            // When the downloader is not ready, no request is made and the event is not logged.
            downloader.notifyNotReady()
        }

    }


    /**
     * Creates and loads a new rewarded ad.
     */
    private fun initRewardedAd() {

        // Each call drops the previous ad instance and starts loading a new one.
        rewarded = XyzInterstitial(context)
        rewarded.setAdUnitId(AppPrefs.instance.getRewardedAdId())
        rewarded.load()

    }

    private fun logDownloadEvent() {

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        // The event is logged with an empty parameter bundle, so only its name is recorded.
        val param = Bundle.EMPTY

        firebaseAnalytics.logEvent("Download", param)

    }
}
