/*
 * Hides the app's Dock icon on macOS by turning the current process into a UI-element application
 * through ApplicationServices, called via JNA. hideFromDock gets a serial number for the current
 * process and then passes it to TransformProcessType. It returns true only when both calls return
 * zero. A non-zero status or any Throwable is logged to stderr and gives false, and on other
 * platforms it returns false at once.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Suppress("FunctionName")
object MacDockManager {
	private interface ApplicationServices : Library {
		@Suppress("FunctionName")
		fun GetCurrentProcess(psn: ProcessSerialNumber): Int

		@Suppress("FunctionName")
		fun TransformProcessType(psn: ProcessSerialNumber, transformState: Int): Int
	}

	class ProcessSerialNumber : Structure() {
		@JvmField
		var highLongOfPSN: Int = 0

		@JvmField
		var lowLongOfPSN: Int = 0

		override fun getFieldOrder(): List<String> = listOf("highLongOfPSN", "lowLongOfPSN")
	}

	private const val K_PROCESS_TRANSFORM_TO_UI_ELEMENT_APPLICATION = 4

	fun hideFromDock(): Boolean {
		if (!OsDetector.isMac) return false
		return try {
			val appServices = Native.load("ApplicationServices", ApplicationServices::class.java)
			val psn = ProcessSerialNumber()

			val resultGet = appServices.GetCurrentProcess(psn)
			if (resultGet != 0) {
				System.err.println("[MacDockManager] GetCurrentProcess failed: $resultGet")
				return false
			}

			val resultTransform = appServices.TransformProcessType(psn, K_PROCESS_TRANSFORM_TO_UI_ELEMENT_APPLICATION)
			if (resultTransform != 0) {
				System.err.println("[MacDockManager] TransformProcessType failed: $resultTransform")
				return false
			}
			true
		} catch (t: Throwable) {
			System.err.println("[MacDockManager] Failed to hide Dock icon: ${t.message}")
			false
		}
	}
}
