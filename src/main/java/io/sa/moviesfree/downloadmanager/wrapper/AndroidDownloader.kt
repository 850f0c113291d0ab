package io.sa.moviesfree.downloadmanager.wrapper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.util.HashMap

/** The [DownloadProvider.ANDROID] downloader: hands the request to Android's DownloadManager service. */
class AndroidDownloader(private val context: Context) : Downloader {

    companion object {
        /** The package of the service that runs DownloadManager's downloads. */
        const val PROVIDER_PACKAGE = "com.android.providers.downloads"

        /** The app's folder under Downloads, where DownloadManager looks for finished files. */
        const val APP_FOLDER = "AnimeFLV"
    }

    override fun isReady(): Boolean = try {
        when (context.packageManager.getApplicationEnabledSetting(PROVIDER_PACKAGE)) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
            else -> true
        }
    } catch (e: IllegalArgumentException) {
        // The service is not installed.
        false
    }

    override fun download(url: String, folder: String, fileName: String, headers: HashMap<String, String>) {
        val request = android.app.DownloadManager.Request(Uri.parse(url))
        headers.forEach { (name, value) -> request.addRequestHeader(name, value) }
        request.setTitle(fileName)
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$APP_FOLDER/$folder/$fileName")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        manager.enqueue(request)
    }

    /** Opens the settings page of the download service, where the user can enable it. */
    override fun notifyNotReady() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$PROVIDER_PACKAGE"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
