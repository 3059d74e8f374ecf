/*
 * Shows a balloon message on the first system-tray icon, with the message type chosen from the
 * urgency string. When there is no tray, no icon, or an exception, it prints the message to stderr
 * instead. Of the three convenience methods, only showError passes an urgency ("critical").
 */
package llc.itdev.incy.platform

import java.awt.SystemTray
import java.awt.TrayIcon

object WindowsNotifier : UserNotifier {

    override fun showNotification(title: String, message: String, urgency: String) {
        try {
            if (SystemTray.isSupported()) {
                val tray = SystemTray.getSystemTray()
                // This object never adds an icon itself, so an empty array sends the call to the
                // stderr fallback.
                val icons = tray.trayIcons
                if (icons.isNotEmpty()) {
                    // "critical" maps to ERROR, "low" to INFO, and any other string to NONE.
                    val type = when (urgency) {
                        "critical" -> TrayIcon.MessageType.ERROR
                        "low" -> TrayIcon.MessageType.INFO
                        else -> TrayIcon.MessageType.NONE
                    }
                    icons[0].displayMessage(title, message, type)
                    // The return skips the stderr fallback only after displayMessage has not
                    // thrown.
                    return
                }
            }
        } catch (_: Exception) {
            // Fall through to stderr
        }
        // Fallback: print to stderr for headless environments
        System.err.println("[Notification] $title: $message")
    }

    override fun showConnected(serverName: String) {
        showNotification("INCY Connected", "Connected to $serverName")
    }

    override fun showDisconnected() {
        showNotification("INCY Disconnected", "VPN connection stopped")
    }

    override fun showError(message: String) {
        showNotification("INCY Error", message, "critical")
    }
}
