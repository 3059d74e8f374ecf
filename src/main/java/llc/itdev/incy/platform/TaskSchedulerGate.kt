package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Ole32

// Runs the action on the root folder of the Task Scheduler service inside a COM session
internal fun <T> scheduler(action: (ComDispatchObject) -> T): T {
    val init = Ole32.INSTANCE.CoInitializeEx(null, 0)
    // One failure code is tolerated. That call did not initialize COM, so it is not undone below.
    check(init.toInt() >= 0 || init.toInt() == -2147417850) {
        "Cannot initialize Windows COM (${init.toInt()})"
    }
    return try {
        // The COM objects are released before CoUninitialize.
        ComDispatchObject("Schedule.Service").use { service ->
            service.invoke("Connect")
            service.objectCall("GetFolder", "\\").use(action)
        }
    } finally {
        if (init.toInt() >= 0) Ole32.INSTANCE.CoUninitialize()
    }
}
