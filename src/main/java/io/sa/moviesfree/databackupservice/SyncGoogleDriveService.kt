/*
 * An Android started service that pulls app data from Google Drive's app data folder and pushes
 * local data back to it. The two launcher functions start it with one of two action strings, but
 * only when a user id is non-empty and the "sync_drive" preference is true. onStartCommand builds
 * a Drive client for the last signed-in Google account, wraps it in a DriveServiceHelper, then
 * dispatches on the action. A push always runs a pull first and then chains five PushContinuation
 * uploads. Two boolean flags shared by onStartCommand and the sync methods stop a repeated start
 * from launching a second chain while one is running.
 */
package io.sa.moviesfree.databackupservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import io.sa.moviesfree.R

import unnamed.AppPrefs
import unnamed.ConnectivityUtil
import unnamed.DriveServiceHelper
import unnamed.Logger
import unnamed.PrefHelper
import unnamed.PullContinuation
import unnamed.PushContinuation
import unnamed.SyncPrefs

class SyncGoogleDriveService : Service() {

    /**
     * Rebuilt on every onStartCommand before either sync method runs; both sync methods
     * dereference it with !!, so they must only be called after it is set.
     */
    private var driveHelper: DriveServiceHelper? = null

    companion object Launcher {
        /**
         * Start service to sync check update all data from Google Drive
         */
        fun startSyncFromDrive(context: Context) {
            val userId = ConnectivityUtil.getUserId()
            // With an empty user id or sync disabled, nothing is started and nothing is reported.
            if (userId.isNotEmpty()) {
                val sharePreference = PrefHelper.get(context)
                val syncDriveEnabled = sharePreference.getBoolean("sync_drive", false)
                if (syncDriveEnabled) {

                    val i = Intent(context, SyncGoogleDriveService::class.java)
                    // This string must match, character for character, the one compared in
                    // onStartCommand, or the service starts and does nothing.
                    i.action = "xyz.wmfall.animetv.action.SYNC_FROM_GOOGLE_DRIVE"
                    try {
                        // startService can throw when the platform refuses to start the service;
                        // the exception is only logged, so callers never learn that the sync did
                        // not start.
                        context.startService(i)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }

                }
            }
        }

        /**
         * Same gating as startSyncFromDrive; only the action differs.
         */
        fun startSyncToDrive(context: Context) {
            val userId = ConnectivityUtil.getUserId()
            if (userId.isNotEmpty()) {
                val sharePreference = PrefHelper.get(context)
                val syncDriveEnabled = sharePreference.getBoolean("sync_drive", false)
                if (syncDriveEnabled) {
                    val i = Intent(context, SyncGoogleDriveService::class.java)
                    i.action = "xyz.wmfall.animetv.action.SYNC_TO_GOOGLE_DRIVE"
                    try {
                        context.startService(i)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }

                }
            }
        }
    }

    override fun onBind(p0: Intent?): IBinder? = null

    private fun stopServiceOnSuccess(v: Void?) {
        stopSelf()
    }

    /**
     * True from the start of syncToGoogleDrive until its success or failure listener runs.
     */
    private var syncingToDrive = false

    /**
     * Also set by the pull inside a push, so a standalone pull request is skipped while a push is
     * running.
     */
    private var syncingFromDrive = false

    /**
     * Lists the app data files, then hands the result to PullContinuation. It returns the task
     * without stopping the service, so callers decide when to stop.
     */
    private fun syncFromGoogleDrive(): Task<Void> {
        Logger.debug("SyncGoogleDriveService", "syncFromGoogleDrive")
        syncingFromDrive = true
        val d: DriveServiceHelper = driveHelper!!
        val task = d.queryAppDataFiles()
            .continueWithTask(PullContinuation(this, d))
            .addOnSuccessListener {
                syncingFromDrive = false
                Logger.debug("SyncGoogleDriveService", "finish pull content")
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                Logger.debug("SyncGoogleDriveService", "syncFromGoogleDrive addOnFailureListener")
                syncingFromDrive = false
            }
        return task
    }

    private fun syncToGoogleDrive() {
        syncingToDrive = true
        val d = driveHelper!!
        // The values are read here, before the pull in the chain runs, so the pushed content is
        // what was stored at this moment.
        val prefs = SyncPrefs.get(this)
        val favourites = prefs.favourites()
        val history = prefs.history()
        val subscribe = prefs.subscribe()
        val episodesPlayed = prefs.episodePlayed()
        val keywords = prefs.keywords()
        val now = System.currentTimeMillis()
        // Milliseconds as a decimal string; a value of 123456 becomes "123456". The same stamp
        // goes to all five pushes and to markSynced.
        val dateString = now.toString()
        // Each push starts only after the previous step finishes, in this order: pull, then
        // favourite, history, subscribe, episode_played and keywords.
        syncFromGoogleDrive()
            .continueWithTask(PushContinuation(d, "favourite", favourites, dateString))
            .continueWithTask(PushContinuation(d, "history", history, dateString))
            .continueWithTask(PushContinuation(d, "subscribe", subscribe, dateString))
            .continueWithTask(PushContinuation(d, "episode_played", episodesPlayed, dateString))
            .continueWithTask(PushContinuation(d, "keywords", keywords, dateString))
            .addOnSuccessListener {
                // Reached only when the last task in the chain succeeds.
                ConnectivityUtil.markSynced(dateString)
                syncingToDrive = false
                Logger.debug("SyncGoogleDriveService", "syncToGoogleDrive success")
                stopSelf()
            }
            .addOnFailureListener { e ->
                syncingToDrive = false
                Logger.error(e)
                stopSelf()
            }
    }

    override fun onDestroy() {
        Logger.debug("SyncGoogleDriveService", "onDestroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {

            try {
                val action = intent.action
                // Use the authenticated account to sign in to the Drive service.
                val accountManager = GoogleSignIn.getLastSignedInAccount(this)
                val email = accountManager?.email

                // Without a signed-in account, email is null and !! throws. The catch block below
                // logs it and stops the service.
                Logger.debug("SyncGoogleDriveService", email!!)
                // The drive.appdata scope limits access to the app's hidden folder, which matches
                // the "appDataFolder" space given to the helper.
                val credential = GoogleAccountCredential.usingOAuth2(
                    this, listOf("https://www.googleapis.com/auth/drive.appdata")
                )
                credential.selectedAccount = accountManager!!.account
                val googleDriveService: Drive = Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    GsonFactory(),
                    credential
                )
                    .setRootUrl(AppPrefs.url("url_drive", "https://www.googleapis.com/"))
                    .setApplicationName(getString(R.string.app_name))
                    .build()
                driveHelper = DriveServiceHelper(
                    googleDriveService, "appDataFolder"
                )
                if (action == "xyz.wmfall.animetv.action.SYNC_FROM_GOOGLE_DRIVE") {

                    // Skips the request if any pull is already running, including the one inside a
                    // push chain.
                    if (!syncingFromDrive) {
                        // Only this standalone pull stops the service when it ends. The pull inside
                        // a push chain leaves stopping to the push listeners.
                        syncFromGoogleDrive().addOnSuccessListener { stopServiceOnSuccess(it) }
                            .addOnFailureListener { stopSelf() }
                    }

                } else if (action == "xyz.wmfall.animetv.action.SYNC_TO_GOOGLE_DRIVE") {
                    if (!syncingToDrive) {
                        syncToGoogleDrive()
                    }
                }
            } catch (e: Exception) {
                Logger.error(e)
                // Any setup failure, such as the missing account above, ends the service at once.
                stopSelf()
            }
        }
        // If the system kills the service, it is not recreated, so an interrupted sync waits for
        // the next launcher call.
        return START_NOT_STICKY
    }

}
