package llc.itdev.incy.app.model

/** Selectable app languages. [code] "system" defers to the device's default locale. */
data class AppLanguage(val code: String, val nativeName: String, val flag: String)
