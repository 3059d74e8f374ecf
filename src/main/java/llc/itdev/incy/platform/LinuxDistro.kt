package llc.itdev.incy.platform

/**
 * Linux package family, as the root helper and the update feed tell them apart.
 */
enum class LinuxDistro { DEB, RPM, ARCH }
