package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

// JNA binding to a few Xlib calls used to detect the compositing-manager
// status. Only what's needed is declared (XOpenDisplay / XDefaultScreen /
// XInternAtom / XGetSelectionOwner / XCloseDisplay), and the symbols are
// resolved at runtime through JNA's Native.load. If libX11 can't be loaded
// we simply return null.
//
// A compositing manager takes ownership of the X11 selection
// `_NET_WM_CM_S<screen-number>`. If something owns it, compositing is on.
internal object X11Compositor {
    /**
     * Loaded once on first use; a failed load stays null for the life of the process.
     */
    private val lib: Xlib? by lazy {
        // Try both the unversioned and the soname form.
        listOf("X11", "libX11.so.6").firstNotNullOfOrNull { name ->
            runCatching { Native.load(name, Xlib::class.java) as Xlib }.getOrNull()
        }
    }

    /** Returns `true` if something owns `_NET_WM_CM_S<screen>`, `false`
     *  if the selection is unowned, `null` if the lookup itself failed
     *  (no libX11, no display). */
    fun isRunning(): Boolean? {
        val l = lib ?: return null
        return runCatching {
            // A null display means no X server is reachable, so the result is null rather than
            // false.
            val display = l.XOpenDisplay(null) ?: return@runCatching null
            // The display is closed even if the atom or owner lookup throws.
            try {
                val screen = l.XDefaultScreen(display)
                // Passing 0 for onlyIfExists creates the atom if absent, so an unowned selection
                // still yields a valid atom.
                val sel = l.XInternAtom(display, "_NET_WM_CM_S$screen", 0)
                // Owner window id 0 means None, so only a non-zero id counts as a running
                // compositor.
                l.XGetSelectionOwner(display, sel).toLong() != 0L
            } finally {
                l.XCloseDisplay(display)
            }
        }.getOrNull()
    }

    private interface Xlib : com.sun.jna.Library {
        fun XOpenDisplay(name: String?): com.sun.jna.Pointer?
        fun XDefaultScreen(display: com.sun.jna.Pointer): Int
        fun XInternAtom(
            display: com.sun.jna.Pointer,
            name: String,
            onlyIfExists: Int,
        ): NativeLong
        fun XGetSelectionOwner(
            display: com.sun.jna.Pointer,
            selection: NativeLong,
        ): com.sun.jna.NativeLong
        @Suppress("FunctionName")
        fun XCloseDisplay(display: com.sun.jna.Pointer): Int
    }
}
