/*
 * Looks up ScheduledThreadPoolExecutor.setRemoveOnCancelPolicy once by reflection, leaving null if
 * the lookup throws. setRemoveOnCancel turns the policy on and returns true only when the executor
 * has that type, the method was found and the call did not throw.
 */
package unnamed

import java.lang.reflect.Method
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Enables the remove-on-cancel policy of a [ScheduledThreadPoolExecutor] through reflection, where available.
 */
@Suppress("PrivatePropertyName")
internal object ExecutorRemoveOnCancel {
    @JvmField
    val REMOVE_ON_CANCEL_METHOD: Method? = try {
        ScheduledThreadPoolExecutor::class.java.getMethod(
            "setRemoveOnCancelPolicy",
            java.lang.Boolean.TYPE
        )
    } catch (t: Throwable) {
        null
    }

    fun setRemoveOnCancel(scheduler: Executor) = try {
        @Suppress("NAME_SHADOWING")
        val scheduler = scheduler as? ScheduledThreadPoolExecutor ?: return false
        val method = REMOVE_ON_CANCEL_METHOD ?: return false
        method(scheduler, true)
        true
    } catch (t: Throwable) {
        false
    }
}
