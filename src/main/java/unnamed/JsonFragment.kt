package unnamed

import android.view.View
import io.reactivex.Observable
import org.json.JSONObject

/**
 * A fragment that fetches its data as JSON from the configured JSON url and caches looked-up views.
 */
class JsonFragment : BaseJsonFragment() {


    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    public override fun fetchData(): Observable<JSONObject> {
        return ApiProvider.getInstance().getApi()
            .getJson(AppPrefs.getGetJsonUrl(), ConnectivityUtil.getNetworkState(), getParams())
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun getViewById(id: Int): View? {
        return viewCache[id]
            ?: (view?.findViewById<View?>(id)?.also {
                viewCache[id] = it
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }


}
