/*
 * Builds coroutine scopes: createScope makes sure the context carries a Job, and coroutineScope
 * runs a block in a ScopeCoroutine built on the caller's continuation.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

fun createScope(context: CoroutineContext): CoroutineScope {
    // A fresh Job is added only when the context has none, so an existing Job is kept unchanged.
    return ContextScope(if (context[Job] == null) context + Job() else context)
}


suspend fun <R> coroutineScope(block: suspend CoroutineScope.() -> R): R =
    suspendCoroutineUninterceptedOrReturn { uCont ->
        val coroutine = ScopeCoroutine(uCont.context, uCont)
        coroutine.startUndispatchedOrReturn(coroutine, block)
    }
