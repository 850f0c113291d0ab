package unnamed

import kotlinx.coroutines.CancellableContinuation

internal class SendElementWithHandler<E>(
    pollResult: E,
    cont: CancellableContinuation<Unit>,
    private val onUndelivered: (E) -> Unit
) : SendElement<E>(pollResult, cont) {
    // A sender that can no longer be resumed was cancelled, so its element is undelivered.
    override fun tryResume(): Boolean {
        if (super.tryResume()) return true
        callUndeliveredHandler()
        return false
    }

    override fun callUndeliveredHandler() {
        onUndelivered.callUndeliveredElement(pollResult, cont.context)
    }
}
