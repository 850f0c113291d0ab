package unnamed

import kotlinx.coroutines.CancellableContinuation

internal class SendElementWithHandler<E>(
    pollResult: E,
    cont: CancellableContinuation<Unit>,
    private val onUndelivered: (E) -> Unit
) : SendElement<E>(pollResult, cont) {
    override fun tryResume(): Boolean {
        if (!super.tryResume()) return false
        callUndeliveredHandler()
        return true
    }

    override fun callUndeliveredHandler() {
        onUndelivered.callUndeliveredElement(pollResult, cont.context)
    }
}
