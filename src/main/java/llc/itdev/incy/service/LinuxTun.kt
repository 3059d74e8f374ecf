package llc.itdev.incy.service

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Linux TUN device helpers via JNA.
 */
object LinuxTun {


    /**
     * Field order and sizes must match the native struct: a 16-byte name, 2-byte flags, then
     * padding to 40 bytes.
     */
    @Structure.FieldOrder("ifr_name", "ifr_flags", "pad")
    open class ifreq : Structure() {
        @JvmField var ifr_name: ByteArray = ByteArray(16)
        @JvmField var ifr_flags: Short = 0
        @JvmField var pad: ByteArray = ByteArray(22)
    }

    private interface CLib : Library {
        fun open(path: String, flags: Int): Int
        fun close(fd: Int): Int
        fun ioctl(fd: Int, request: NativeLong, argp: ifreq): Int
        fun __errno_location(): Pointer
    }

    private val clib: CLib by lazy { loadCLib() }

    /**
     * Opens /dev/net/tun and configures a TUN device.
     * Returns the file descriptor on success, -1 on failure.
     */
    fun openTun(ifname: String): Int {
        val fd = clib.open("/dev/net/tun", 0x0002) // O_RDWR
        if (fd < 0) return -1
        val ifr = ifreq()
        val nameBytes = ifname.toByteArray(Charsets.UTF_8)
        // At most 15 bytes are copied so the name keeps a terminating zero; longer names are cut.
        System.arraycopy(nameBytes, 0, ifr.ifr_name, 0, minOf(nameBytes.size, 15))
        ifr.ifr_flags = 0x1001.toShort() // IFF_TUN | IFF_NO_PI
        // Copies the fields to native memory before ioctl reads them.
        ifr.write()
        val rc = clib.ioctl(fd, NativeLong(1074025674L), ifr) // TUNSETIFF
        if (rc < 0) {
            // The descriptor is closed on failure so callers only ever receive -1, never a
            // half-configured fd.
            clib.close(fd)
            return -1
        }
        return fd
    }

    /** Closes a file descriptor returned by [openTun]. */
    fun closeFd(fd: Int) {
        if (fd >= 0) {
            try { clib.close(fd) } catch (_: Throwable) {}
        }
    }

    /** Returns the UID of the currently running process, or -1 if it cannot be read. */
    @JvmStatic
    fun currentUid(): Int {
        // Loads libc on every call; any failure, including a missing library, yields -1.
        return try { Native.load("c", Uid::class.java).getuid() } catch (_: Throwable) { -1 }
    }

    private interface Uid : Library { fun getuid(): Int }

    private fun loadCLib(): CLib = Native.load("c", CLib::class.java)
}
