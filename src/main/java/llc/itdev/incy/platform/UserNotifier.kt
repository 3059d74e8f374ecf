/*
 * Defines notifications for connect, disconnect, errors and general messages with an urgency.
 */
package llc.itdev.incy.platform

interface UserNotifier {
    fun showNotification(title: String, message: String, urgency: String = "normal")

    fun showConnected(serverName: String)

    fun showDisconnected()

    fun showError(message: String)
}
