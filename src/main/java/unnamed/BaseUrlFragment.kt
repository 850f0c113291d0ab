package unnamed

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

class BaseUrlFragment: BaseWebFragment() {

    companion object {
        /**
         * Returns a new [BaseUrlFragment] instance with the given [baseUrl], already set as argument.
         *
         * @param baseUrl the base url handed to the fragment
         * @return fragment instance
         */
        fun newInstance(baseUrl: String): Fragment {
            return BaseUrlFragment().apply {
                arguments = Bundle().apply {
                    putString("base_url", baseUrl)
                }
            }
        }
    }

    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    private lateinit var baseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        baseUrl = requireArguments().getString("base_url")!!
        super.onCreate(savedInstanceState)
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

    override fun getBaseUrl(): String {
        return baseUrl
    }

    override fun getDescription(): String {
        return super.getDescription() + baseUrl
    }

}
