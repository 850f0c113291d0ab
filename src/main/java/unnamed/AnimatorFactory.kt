/*
 * Builds the BaseAnimation that a given quick adapter uses for its item animations.
 */
package unnamed

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.animation.BaseAnimation

interface AnimatorFactory {
    fun createAnimator(adapter: BaseQuickAdapter<*, *>): BaseAnimation
}
