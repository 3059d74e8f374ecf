/*
 * Declares the contract for the language text sets that `ProvideStrings` chooses from and
 * publishes through `LocalStrings`. UI code then calls these members on the current value. Members
 * without a body must be written in every implementation. Members with a body return English text
 * that an implementation inherits unless it overrides them. `connectionStatus` builds its text
 * from its arguments. Several defaults return templates containing %s, which are complete only
 * after the caller formats them.
 */
package llc.itdev.incy.app.model

/**
 * The `Suppress` annotation only silences a static-analysis rule about member count and has no
 * runtime effect. `ProvideStrings` assigns each `RussianStrings`-style object to a value of this
 * type, so each of those objects must satisfy this interface.
 */
@Suppress("TooManyFunctions")
interface Strings {
    /**
     * `text1` through `text388` have no body, so each implementation must define every one of
     * them. Adding another abstract member here stops every implementation from compiling until it
     * is added there too. Which text a numbered member returns is decided only inside the
     * implementations.
     */
    fun text1(): String
    fun text2(): String
    fun text3(): String
    fun text4(): String
    fun text5(): String
    fun text6(): String
    fun text7(): String
    fun text8(): String
    fun text9(): String
    fun text10(): String
    fun text11(): String
    fun text12(): String
    fun text13(): String
    fun text14(): String
    fun text15(): String
    fun text16(): String
    fun text17(): String
    fun text18(): String
    fun text19(): String
    fun text20(): String
    fun text21(): String
    fun text22(): String
    fun text23(): String
    fun text24(): String
    fun text25(): String
    fun text26(): String
    fun text27(): String
    fun text28(): String
    fun text29(): String
    fun text30(): String
    fun text31(): String
    fun text32(): String
    fun text33(): String
    fun text34(): String
    fun text35(): String
    fun text36(): String
    fun text37(): String
    fun text38(): String
    fun text39(): String
    fun text40(): String
    fun text41(): String
    fun text42(): String
    fun text43(): String
    fun text44(): String
    fun text45(): String
    fun text46(): String
    fun text47(): String
    fun text48(): String
    fun text49(): String
    /**
     * This is the only member taking two Int arguments, and implementations build the text from
     * `first` and `second`. Both have the same type, so swapping them at a call site compiles but
     * changes the output.
     */
    fun text50(first: Int, second: Int): String
    fun text51(): String
    fun text52(): String
    fun text53(): String
    fun text54(): String
    fun text55(): String
    fun text56(): String
    fun text57(): String
    fun text58(): String
    fun text59(): String
    fun text60(): String
    fun text61(): String
    fun text62(): String
    fun text63(): String
    fun text64(): String
    fun text65(): String
    fun text66(): String
    fun text67(): String
    fun text68(): String
    fun text69(): String
    fun text70(): String
    fun text71(): String
    fun text72(): String
    fun text73(): String
    fun text74(): String
    fun text75(): String
    fun text76(): String
    fun text77(): String
    fun text78(): String
    fun text79(): String
    fun text80(): String
    fun text81(): String
    fun text82(): String
    fun text83(): String
    fun text84(): String
    fun text85(): String
    fun text86(): String
    fun text87(): String
    fun text88(): String
    fun text89(): String
    fun text90(): String
    fun text91(): String
    fun text92(): String
    fun text93(): String
    fun text94(): String
    fun text95(): String
    fun text96(): String
    fun text97(): String
    fun text98(): String
    fun text99(): String
    fun text100(): String
    fun text101(): String
    fun text102(): String
    fun text103(): String
    fun text104(): String
    fun text105(): String
    fun text106(): String
    fun text107(): String
    fun text108(): String
    /**
     * The value is passed in as an argument, unlike the %s defaults further down. The
     * implementation receives it directly, so the caller does not format the returned text
     * afterwards.
     */
    fun text109(value: String): String
    fun text110(): String
    fun text111(): String
    fun text112(): String
    fun text113(): String
    fun text114(): String
    fun text115(): String
    fun text116(): String
    fun text117(): String
    fun text118(): String
    fun text119(): String
    fun text120(): String
    fun text121(): String
    fun text122(): String
    fun text123(): String
    fun text124(): String
    fun text125(): String
    fun text126(): String
    fun text127(): String
    fun text128(): String
    fun text129(): String
    fun text130(): String
    fun text131(): String
    fun text132(): String
    fun text133(): String
    fun text134(): String
    fun text135(): String
    fun text136(): String
    fun text137(): String
    fun text138(): String
    fun text139(): String
    fun text140(): String
    fun text141(): String
    fun text142(): String
    fun text143(): String
    fun text144(): String
    fun text145(): String
    fun text146(): String
    fun text147(): String
    fun text148(): String
    fun text149(): String
    fun text150(): String
    fun text151(): String
    fun text152(): String
    fun text153(): String
    fun text154(): String
    fun text155(): String
    fun text156(): String
    fun text157(): String
    fun text158(): String
    fun text159(): String
    fun text160(): String
    fun text161(): String
    fun text162(): String
    fun text163(): String
    fun text164(): String
    fun text165(): String
    fun text166(): String
    fun text167(): String
    fun text168(): String
    fun text169(): String
    fun text170(): String
    fun text171(): String
    fun text172(): String
    fun text173(): String
    fun text174(): String
    fun text175(): String
    fun text176(): String
    fun text177(): String
    fun text178(): String
    fun text179(): String
    fun text180(): String
    fun text181(): String
    fun text182(): String
    fun text183(): String
    fun text184(): String
    fun text185(): String
    fun text186(): String
    fun text187(): String
    fun text188(): String
    fun text189(): String
    fun text190(): String
    fun text191(): String
    fun text192(): String
    fun text193(): String
    fun text194(): String
    fun text195(): String
    fun text196(): String
    fun text197(): String
    fun text198(): String
    fun text199(): String
    fun text200(): String
    fun text201(): String
    fun text202(): String
    fun text203(): String
    fun text204(): String
    fun text205(): String
    fun text206(): String
    fun text207(): String
    fun text208(): String
    fun text209(): String
    fun text210(): String
    fun text211(): String
    fun text212(): String
    fun text213(): String
    fun text214(): String
    fun text215(): String
    fun text216(): String
    fun text217(): String
    fun text218(): String
    fun text219(): String
    fun text220(): String
    fun text221(): String
    fun text222(): String
    fun text223(): String
    fun text224(): String
    fun text225(): String
    fun text226(): String
    fun text227(): String
    fun text228(): String
    fun text229(): String
    fun text230(): String
    fun text231(): String
    fun text232(): String
    fun text233(): String
    fun text234(): String
    fun text235(): String
    fun text236(): String
    fun text237(): String
    fun text238(): String
    fun text239(): String
    fun text240(): String
    fun text241(): String
    fun text242(): String
    fun text243(): String
    fun text244(): String
    fun text245(): String
    fun text246(): String
    fun text247(): String
    fun text248(): String
    fun text249(): String
    fun text250(): String
    fun text251(): String
    fun text252(): String
    fun text253(): String
    fun text254(): String
    fun text255(): String
    fun text256(): String
    fun text257(): String
    fun text258(): String
    fun text259(): String
    fun text260(): String
    fun text261(): String
    fun text262(): String
    fun text263(): String
    fun text264(): String
    fun text265(): String
    fun text266(): String
    fun text267(): String
    fun text268(): String
    fun text269(): String
    fun text270(): String
    fun text271(): String
    fun text272(): String
    fun text273(): String
    fun text274(): String
    fun text275(): String
    fun text276(): String
    fun text277(): String
    fun text278(): String
    fun text279(): String
    fun text280(): String
    fun text281(): String
    fun text282(): String
    fun text283(): String
    fun text284(): String
    fun text285(): String
    fun text286(): String
    fun text287(): String
    fun text288(): String
    fun text289(): String
    fun text290(): String
    fun text291(): String
    fun text292(): String
    fun text293(): String
    fun text294(): String
    fun text295(): String
    fun text296(): String
    fun text297(): String
    fun text298(): String
    fun text299(): String
    fun text300(): String
    fun text301(): String
    fun text302(): String
    fun text303(): String
    fun text304(): String
    fun text305(): String
    fun text306(): String
    fun text307(): String
    fun text308(): String
    fun text309(): String
    fun text310(): String
    fun text311(): String
    fun text312(): String
    fun text313(): String
    fun text314(): String
    fun text315(): String
    fun text316(): String
    fun text317(): String
    fun text318(): String
    fun text319(): String
    fun text320(): String
    fun text321(): String
    fun text322(): String
    fun text323(): String
    fun text324(): String
    fun text325(): String
    fun text326(): String
    fun text327(): String
    fun text328(): String
    fun text329(): String
    fun text330(): String
    fun text331(): String
    fun text332(): String
    fun text333(): String
    fun text334(): String
    fun text335(): String
    fun text336(): String
    fun text337(): String
    fun text338(): String
    fun text339(): String
    fun text340(): String
    fun text341(): String
    fun text342(): String
    fun text343(): String
    fun text344(): String
    fun text345(): String
    fun text346(): String
    fun text347(): String
    fun text348(): String
    fun text349(): String
    fun text350(): String
    fun text351(): String
    fun text352(): String
    fun text353(): String
    fun text354(): String
    fun text355(): String
    fun text356(): String
    fun text357(): String
    fun text358(): String
    fun text359(): String
    fun text360(): String
    fun text361(): String
    fun text362(): String
    fun text363(): String
    fun text364(): String
    fun text365(): String
    fun text366(): String
    fun text367(): String
    fun text368(): String
    fun text369(): String
    fun text370(): String
    fun text371(): String
    fun text372(): String
    fun text373(): String
    fun text374(): String
    fun text375(): String
    fun text376(): String
    fun text377(): String
    fun text378(): String
    fun text379(): String
    fun text380(): String
    fun text381(): String
    fun text382(): String
    fun text383(): String
    fun text384(): String
    fun text385(): String
    fun text386(): String
    fun text387(): String
    /**
     * This is the last abstract member. Every member after this point has an English body, so an
     * implementation may skip any of them and still compile.
     */
    fun text388(): String

    /**
     * The state must match one of the listed uppercase literals exactly. Any other value, such as
     * "DISCONNECTED", lowercase "connected" or an empty string, yields "Disconnected". `server` is
     * read only for "CONNECTED" and `error` only for "ERROR"; each is ignored in every other
     * state. Examples: ("CONNECTED", "nl-1", null) gives "Connected to nl-1", ("CONNECTED", null,
     * null) gives "Connected", and ("ERROR", null, "timeout") gives "Connection error: timeout".
     */
    fun connectionStatus(state: String, server: String?, error: String?): String =
        when (state) {
            "CONNECTED" -> if (server != null) "Connected to $server" else "Connected"
            "CONNECTING" -> "Connecting"
            "DISCONNECTING" -> "Disconnecting"
            "RECONNECTING" -> "Reconnecting"
            "ERROR" -> if (error != null) "Connection error: $error" else "Connection error"
            else -> "Disconnected"
        }

    /**
     * From here on each member returns fixed English text. An implementation that does not
     * override one shows English even when another language is active, so a missing override shows
     * up as mixed-language UI, not as a compile error.
     */
    fun searchHint() = "Text, IP or domain"
    fun hideMenuBarIcon() = "Hide menu bar icon"
    fun dockIconNote() = "After restarting INCY. The Dock icon remains available."
    fun hardwareAcceleration() = "Hardware acceleration"
    /**
     * This is a single string literal split across two lines only at the `=`. The slash in it is
     * literal text, not a placeholder, so it needs no formatting.
     */
    fun hardwareAccelerationHint() =
        "If FreeSync/G-Sync causes stuttering, try turning this off. Then quit INCY from the tray and open it again. Software rendering may use more CPU."
    fun reduceMotion() = "Reduce motion"
    fun reduceMotionHint() = "Turn off animations and moving effects"
    fun connectToggleHint() = "Connect or disconnect the VPN"
    fun serverList() = "Server list"
    fun allFilter() = "All"
    fun coreGroup() = "Core"
    fun networkGroup() = "Network"
    fun noMatchingEntries() = "No matching entries"
    fun copyMatches() = "Copy matches"
    fun exportAll() = "Export all"
    fun latestEntriesHint() = "Latest entries in the selected file"
    fun clearSearch() = "Clear search"
    fun serverWord() = "server"
    fun subscriptionUpdated() = "Subscription updated"
    fun alreadyUpToDate() = "Already up to date"
    fun updateError() = "Update error"
    fun couldNotReset() = "Could not reset Kill Switch"
    fun addEllipsis() = "Add…"
    fun byPath() = "By path"
    fun filename() = "Filename"
    fun fullPath() = "Full path"
    fun pathOrNameLegacy() = "Path or name · legacy"
    fun folderPrefixLegacy() = "Folder prefix · legacy"
    /**
     * Long hints are single literals with no line breaks. Nothing in this interface wraps or
     * shortens them, so how they fit is decided entirely by the component that displays them.
     */
    fun tunModeHint() = "Applies after reconnecting in TUN mode. Filename matches every executable with that name; add differently named helpers separately."
    fun executablePickerHint() = "Select executables, then add them. Processes sharing one executable are grouped. Protected or exited processes may be unavailable."
    fun searchByNameHint() = "Search by name or words in the path"
    fun removeRule() = "Remove rule"
    fun rulesImportError() = "Could not import rules from the clipboard. Use an INCY export or one path/name per line."
    fun rulesImported() = "Rules imported"
    fun applicationsLoadError() = "Could not load applications. Try refreshing."
    fun selectedApplications() = "Selected applications"
    fun importExport() = "Import / export"
    fun removeAllRulesPrompt() = "Remove all application rules?"
    fun qrImportHint() = "Scan this QR code to import"
    fun qrSaveError() = "Failed to save QR"
    fun saveAsPng() = "Save as PNG"
    fun saveQrCode() = "Save QR code"
    /**
     * This is a format template, and the %s shows up verbatim unless the caller substitutes a
     * value. Formatting it with "/tmp/qr.png" gives "Saved to /tmp/qr.png". `savedFormat` returns
     * the same template.
     */
    fun savedToPath() = "Saved to %s"
    /**
     * This is a template with one %s. Formatting it with "Home" gives "QR code — Home", with an em
     * dash, not a hyphen, between the parts.
     */
    fun qrCodeTitle() = "QR code — %s"
    fun showQrCode() = "Show QR code"
    fun loadingServers() = "Loading servers…"
    fun tapToRefresh() = "Tap to refresh"
    fun viewConfig() = "View config"
    fun copyJson() = "Copy JSON"
    fun linkOrSubscriptionHint() = "Link, config or subscription URL"
    /**
     * The ellipsis here is a single character, not three periods. The same character is used in
     * `addEllipsis`, `loadingServers` and `addingEllipsis`, so a text search for "..." will not
     * find these strings.
     */
    fun linkPlaceholder() = "vless://… or https://…"
    fun supportedFormatsHint() = "Subscription URL, vless, vmess, trojan, ss, hysteria2, WireGuard / AmneziaWG, incy:// link or xray JSON"
    fun unrecognizedLinkError() = "Couldn't recognise this link. Check that it was copied in full."
    fun serverLabel() = "Server"
    fun subscriptionLabel() = "Subscription"
    fun severalServers() = "Several servers"
    fun routingProfile() = "Routing profile"
    fun addServer() = "Add server"
    fun addSubscription() = "Add subscription"
    fun importServers() = "Import servers"
    fun importProfile() = "Import profile"
    fun addingEllipsis() = "Adding…"
    fun nameOptional() = "Name (optional)"
    fun filledInAutomatically() = "Filled in automatically"
    /**
     * This is a template with one %s. Formatting it with "vless" gives "Clipboard: vless".
     */
    fun clipboardSource() = "Clipboard: %s"
    fun manualSetup() = "Manual setup"
    fun noQrInImage() = "No QR code found in the image"
    fun fileReadError() = "Couldn't read the file"
    /**
     * The shortcut names and the middle dots are literal text. The string describes keys but does
     * not handle them.
     */
    fun enterToAddHint() = "Enter — add · Shift+Enter — new line"
    fun clearField() = "Clear field"
    fun title() = "INCY"
    fun subtitle() = "Proxy and VPN client"
    fun homeLabel() = "Home"
    fun serversLabel() = "Servers"
    fun settingsLabel() = "Settings"
    fun expandLabel() = "Expand sidebar"
    fun collapseLabel() = "Collapse sidebar"
    /**
     * `clipboardError` and `clipboardReadError` return identical text. So do `inputDescription`
     * and `linkOrSubscriptionHint`, `clear` and `clearLabel`, and `savedToPath` and `savedFormat`.
     * Each pair is still two separate members, so overriding one in an implementation leaves the
     * other at its English default.
     */
    fun clipboardEmpty() = "Clipboard is empty"
    fun clipboardError() = "Couldn't read the clipboard"
    fun clipboardReadError() = "Couldn't read the clipboard"
    fun failureMessage() = "Nothing to import was recognised"
    fun back() = "Back"
    fun screenTitle() = "Add"
    fun inputDescription() = "Link, config or subscription URL"
    /** Holds a %s placeholder for the format name. */
    fun detectedFormat() = "Detected: %s"
    fun dismiss() = "Dismiss"
    fun unknownKindLabel() = "Unknown format"
    fun fileImportLabel() = "Import from file"
    fun qrImportLabel() = "Import from QR image"
    fun pasteLabel() = "Paste"
    fun tunnelLogs() = "Tunnel logs"
    fun logLevel() = "Log level"
    fun refresh() = "Refresh"
    fun exportLogs() = "Export logs"
    fun clear() = "Clear"
    fun importTitle() = "Import routing profile"
    fun importSubtitle() = "Paste a routing profile as JSON or as a link"
    fun helpText() = "Profile JSON or link"
    fun clearLabel() = "Clear"
    fun chooserTitle() = "Choose an application"
    /**
     * Despite the name, this returns display text saying the selected file could not be used, not
     * a path, so it should not be passed where a file location is expected.
     */
    fun defaultPath() = "Couldn't use the selected file"
    fun copiedMessage() = "Copied to clipboard"
    fun copyLabel() = "Copy"
    fun closeLabel() = "Close"
    fun copiedNotice() = "Copied"
    /**
     * This is a dialog title, not a file name. The saved location is reported separately through
     * the %s template in `savedFormat`.
     */
    fun saveDialogTitle() = "Save backup"
    /** Holds a %s placeholder for the path. */
    fun savedFormat() = "Saved to %s"
    fun exportError() = "Export failed"
    fun genericError() = "Something went wrong"
    fun chooseBackupFileTitle() = "Choose a backup file"
    fun backupReadFailed() = "Couldn't read the backup"
    fun linkCopied() = "Link copied"
    fun linkCreateFailed() = "Couldn't create the link"
    /**
     * This is the last default. A new member with a body like these can be added without touching
     * any implementation, whereas a new abstract member forces every implementation to change.
     */
    fun importSucceeded() = "Import complete"
}
