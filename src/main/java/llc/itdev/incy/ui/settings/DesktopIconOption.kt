package llc.itdev.incy.ui.settings

/**
 * A taskbar/desktop icon the Appearance section offers; [key] is the stored "appIcon" setting
 * (LoadTaskbarIcon reads "default" as icons/icon_1.png, any other key as icons/<key>.png).
 */
internal data class DesktopIconOption(
    val key: String,
    val resourcePath: String,
    val label: String
)

/** The icons the resources hold. */
internal val desktopIconOptions = listOf(DesktopIconOption("default", "icons/icon_1.png", "Default"))
