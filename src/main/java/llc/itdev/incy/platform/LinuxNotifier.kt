/*
 * Shows desktop notifications by starting notify-send with an urgency, the app name, a title and a
 * message. The process is started but never waited on, and if it cannot start, the text goes to
 * stderr instead. The helper methods fill in fixed titles, and errors are sent at critical
 * urgency.
 */
package llc.itdev.incy.platform

object LinuxNotifier : UserNotifier {

    override fun showNotification(title: String, message: String, urgency: String) {
        try {
            ProcessBuilder(
                "notify-send",
                "--urgency=$urgency",
                "--app-name=INCY",
                title,
                message
            ).start()
        } catch (e: Exception) {
            // Fallback: print to stderr
            System.err.println("[Notification] $title: $message")
        }
    }

    override fun showConnected(serverName: String) {
        showNotification(
            title = "INCY Connected",
            message = "Connected to $serverName"
        )
    }

    override fun showDisconnected() {
        showNotification(
            title = "INCY Disconnected",
            message = "VPN connection stopped"
        )
    }

    override fun showError(message: String) {
        showNotification(
            title = "INCY Error",
            message = message,
            urgency = "critical"
        )
    }
}
