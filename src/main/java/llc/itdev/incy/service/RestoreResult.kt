package llc.itdev.incy.service

/**
 * Outcome of reading a backup; password states are separate so the caller can prompt again instead
 * of rejecting the file.
 */
sealed class RestoreResult {
    /** Fully parsed backup payload. */
    data class Payload(val payload: BackupPayload) : RestoreResult()

    /** The backup needs a password before its contents can be read. */
    data object NeedsPassword : RestoreResult()

    /** The supplied password is wrong. */
    data object WrongPassword : RestoreResult()

    /** Not a recognised backup. */
    data object Invalid : RestoreResult()
}
