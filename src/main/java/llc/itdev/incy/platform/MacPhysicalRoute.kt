/*
 * Finds the Mac's current physical uplink by reading the global IPv4 state from the
 * SystemConfiguration dynamic store. current opens a short-lived store session, readIPv4Route
 * takes the primary interface, router and service from the returned dictionary, and the string
 * helper reads each typed entry. Each CoreFoundation object created or copied here is released in
 * a finally block, and any failure yields null instead of an exception.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation
import java.net.NetworkInterface

data class MacPhysicalRoute(
    val interfaceName: String,
    val gateway: String,
    val serviceId: String,
) {
    companion object {
        private const val DYNAMIC_STORE =
            "/System/Library/Frameworks/SystemConfiguration.framework/SystemConfiguration"

        /**
         * Loaded on first use, so if the framework cannot be linked the error is raised inside
         * current and caught there as a LinkageError.
         */
        private val api by lazy {
            Native.load(DYNAMIC_STORE, DynamicStore::class.java)
        }

        fun current(): MacPhysicalRoute? {
            if (!OsDetector.isMac) return null
            return try {
                val name = CoreFoundation.CFStringRef.createCFString("INCY physical uplink")
                // The name is only needed to create the store, so it is released as soon as the
                // call returns, before the null check on the store.
                val store = try {
                    api.SCDynamicStoreCreate(null, name, null, null)
                } finally {
                    name.release()
                } ?: return null

                try {
                    readIPv4Route(store)
                } finally {
                    CoreFoundation.CFTypeRef(store).release()
                }
            } catch (_: Exception) {
                null
            } catch (_: LinkageError) {
                null
            }
        }

        private fun readIPv4Route(store: Pointer): MacPhysicalRoute? {
            val key = CoreFoundation.CFStringRef.createCFString("State:/Network/Global/IPv4")
            val raw = try {
                api.SCDynamicStoreCopyValue(store, key)
            } finally {
                key.release()
            } ?: return null

            val value = CoreFoundation.CFTypeRef(raw)
            return try {
                // Any CoreFoundation type other than a dictionary means there is no usable route.
                if (!value.isTypeID(CoreFoundation.DICTIONARY_TYPE_ID)) return null
                val dictionary = CoreFoundation.CFDictionaryRef(raw)
                val interfaceName =
                    dictionary.string("PrimaryInterface") ?: return null
                // Tunnel interfaces are never the physical uplink.
                if (interfaceName.startsWith("utun") || interfaceName.startsWith("tun"))
                    return null

                // The interface must also be visible to Java, up and not loopback, so an entry
                // naming a down interface gives null.
                val systemInterface =
                    NetworkInterface.getByName(interfaceName) ?: return null
                if (!systemInterface.isUp || systemInterface.isLoopback) return null

                // A missing router makes the whole route null, while a missing service id falls
                // back to an empty string.
                MacPhysicalRoute(
                    interfaceName = interfaceName,
                    gateway =
                        dictionary.string("Router") ?: return null,
                    serviceId =
                        dictionary.string("PrimaryService") ?: "",
                )
            } finally {
                value.release()
            }
        }

        private fun CoreFoundation.CFDictionaryRef.string(name: String): String? {
            val key = CoreFoundation.CFStringRef.createCFString(name)
            // The lookup returns a value the dictionary still owns, so only the created key is
            // released and the value is not.
            val raw = try {
                getValue(key)
            } finally {
                key.release()
            } ?: return null
            // Entries that are not strings, and blank strings, both count as absent.
            if (CoreFoundation.INSTANCE.CFGetTypeID(raw) !=
                CoreFoundation.STRING_TYPE_ID
            ) {
                return null
            }
            return CoreFoundation.CFStringRef(raw)
                .stringValue()
                .takeIf { it.isNotBlank() }
        }

        private interface DynamicStore : Library {
            fun SCDynamicStoreCreate(
                allocator: Pointer?,
                name: CoreFoundation.CFStringRef,
                callback: Pointer?,
                context: Pointer?,
            ): Pointer?

            fun SCDynamicStoreCopyValue(
                store: Pointer?,
                key: CoreFoundation.CFStringRef,
            ): Pointer?
        }
    }
}
