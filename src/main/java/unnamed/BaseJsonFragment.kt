/*
 * Fetches a JSON object when the view is created and shows it, indented by two spaces, in the
 * json_text view, or shows the error's message if the fetch fails. The fetch runs on an I/O thread
 * and the result is written on the main thread. Subclasses supply the fetch and the view lookup.
 * The one subscription is disposed when the view is destroyed, so a late result is not written to
 * a dropped view.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.R
import org.json.JSONObject

/**
 * A screen that fetches a JSON object ([fetchData]) when its view is made and shows it.
 */
abstract class BaseJsonFragment : Fragment(R.layout.fragment_json) {
    private var disposable: Disposable? = null

    protected abstract fun fetchData(): Observable<JSONObject>

    abstract fun clearViews()

    abstract fun getViewById(id: Int): View?

    /** The query parameters of the fetch: the fragment's arguments. */
    @Suppress("DEPRECATION")
    protected fun getParams(): Map<String, String> {
        val args = arguments ?: return emptyMap()
        // Every value is turned into text with toString, so a null value becomes the text "null".
        return args.keySet().associateWith { args.get(it).toString() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        disposable = fetchData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (getViewById(R.id.json_text) as TextView).text = it.toString(2) },
                { (getViewById(R.id.json_text) as TextView).text = it.message }
            )
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }
}
