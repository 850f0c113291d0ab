package unnamed

internal class CancelHandler(
    private val handler: (cause: Throwable?) -> Unit
) : CancelHandlerBase() {
    override fun onCancel(cause: Throwable?) {
        handler.invoke(cause)
    }
}
