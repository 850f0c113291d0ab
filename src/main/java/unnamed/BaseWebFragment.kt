/*
 * Sets the description line and loads the base URL into the WebView once the view exists.
 * Subclasses supply the URL and the view lookup, and may replace the default description string.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.sa.moviesfree.R

/**
 * A screen that shows a site's page ([getBaseUrl]) under a line describing it ([getDescription]).
 */
abstract class BaseWebFragment : Fragment(R.layout.fragment_web) {

    abstract fun getBaseUrl(): String

    open fun getDescription(): String = getString(R.string.web_source_description)

    abstract fun clearViews()

    abstract fun getViewById(id: Int): View?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view ids must name a TextView and a WebView, or the casts throw.
        super.onViewCreated(view, savedInstanceState)
        (getViewById(R.id.web_description) as TextView).text = getDescription()
        (getViewById(R.id.web_view) as WebView).loadUrl(getBaseUrl())
    }
}
