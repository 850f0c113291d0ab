package io.sa.moviesfree.downloadmanager.wrapper

/** The downloaders the user can choose from. */
enum class DownloadProvider {
    ANDROID
}
