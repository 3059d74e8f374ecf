package llc.itdev.incy

import llc.itdev.incy.presentation.ui.components.Notifier

/** Asks the user to restart the app and approve removal of the old helper permissions. */
internal suspend fun restartNotice() {
    // Suspends for as long as Notifier.show does, and the message text is always the same.
    Notifier.show("Restart INCY and approve removal of the old helper permissions to use the VPN tunnel.")
}
