package unnamed

import android.app.Application
import android.content.Context

/** The application: hands its context to the settings objects. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        var context: Context? = null
    }
}
