package io.sa.moviesfree.view

import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The app's screens. */
open class BaseActivity : AppCompatActivity() {

    /** Dark status-bar icons when [light] (the bar behind them is light), light icons otherwise. */
    @Suppress("DEPRECATION")
    fun setStatusBarLight(light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = if (light) {
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
