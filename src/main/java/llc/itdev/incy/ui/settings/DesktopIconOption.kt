package llc.itdev.incy.ui.settings

/**
 * Private, so only code in this file can build or read these options.
 */
private data class DesktopIconOption(
    val key: String,
    val resourcePath: String,
    val label: String
)
