package unnamed

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Implementation class for Loadmore.
 * LoadMoreView Is an abstract class that can inherit this class to customize Loadmore
 */
abstract class LoadMoreView {

    /**
     * Builds the footer view inside parent; convert then updates that view for each load-more
     * status.
     */
    abstract fun createView(parent: ViewGroup): View
    /**
     * Different states of switching
     */

    abstract fun convert(holder: BaseViewHolder, position: Int, status: LoadMoreStatus)

}
