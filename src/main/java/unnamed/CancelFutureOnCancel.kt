/*
 * A cancel handler that cancels the wrapped future, without interrupting it, only when invoked
 * with a non-null cause.
 */
package unnamed

import java.util.concurrent.Future

class CancelFutureOnCancel(@JvmField val future: Future<*>) : CancelHandlerBase() {
    override fun invoke(cause: Throwable?) {
        if (cause != null) future.cancel(false)
    }

    override fun toString() = "CancelFutureOnCancel[$future]"
}
