/*
 * Maps an action string to a handler call.
 */
package llc.itdev.incy.service

class DispatchActionJob(
    private val action: String,
    private val service: DeepLinkHandler,
) {

    fun run() {
        // Matching is case-sensitive, and unknown strings do nothing.
        when (action) {
            "open", "connect" -> service.startConnect()
            "close", "disconnect" -> service.stopConnection()
            "toggle" -> service.toggleConnection()
        }
    }
}
