package unnamed

import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * Builds the item animator for a given BaseQuickAdapter.
 */
interface AnimatorFactory {
    fun createAnimator(adapter: BaseQuickAdapter<*, *>): BaseAnimator
}
