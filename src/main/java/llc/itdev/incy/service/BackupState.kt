package llc.itdev.incy.service

/** A notice from the server, shown once to the user (see BackupStateStore). */
data class BackupState(
    val title: String,
    val text: String,
    val actionUrl: String? = null,
    val actionLabel: String? = null,
    val image: String? = null,
    val duration: Int = 0,
)
