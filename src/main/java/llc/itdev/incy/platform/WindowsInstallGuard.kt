package llc.itdev.incy.platform

/**
 * The pure rules deciding whether the installed binaries can be trusted to run as the system. Kept
 * free of any OS calls so the whole policy is checkable on any platform; the caller supplies the
 * facts it read and this file says what they prove.
 *
 * Every folder and binary the service will read is checked to be owned by an administrator and
 * changeable by no-one else.
 */
object WindowsInstallGuard {
    /** The rights that can take a file over: replace its contents, or remove it and put another in its place. */
    const val REPLACE_RIGHTS: Int = 1376584006

    // Entries with this flag apply only to the objects a folder will contain, not to the folder itself.
    const val INHERIT_ONLY: Int = 0x08

    /** The local Administrators group. */
    const val ADMINISTRATORS: String = "S-1-5-32-544"

    // The CREATOR OWNER and CREATOR GROUP placeholders, which never stand for a real trustee.
    private val NEVER_A_TOKEN: Set<String> = setOf("S-1-3-0", "S-1-3-1")

    // The OWNER RIGHTS SID. It stands for the object's owner, which is checked on its own.
    private const val OWNER_RIGHTS: String = "S-1-3-4"

    /** The machine's own administrative identities: all of them are plain administrators. */
    fun wellKnownTrusted(sid: String): Boolean = sid == SYSTEM || sid == ADMINISTRATORS || sid == TRUSTED_INSTALLER

    /** SYSTEM, who runs the service. */
    const val SYSTEM: String = "S-1-5-18"

    /** TrustedInstaller. */
    const val TRUSTED_INSTALLER: String = "S-1-5-80-956008885-3418522649-1831038044-1853292631-2271478464"

    /** One access-control entry, reduced to what decides the argument. */
    data class AccessEntry(
        /** The ACE type. */
        val type: Int,
        /** The entry's inheritance flags; inherit-only entries do not speak for the folder itself. */
        val flags: Int,
        /** The rights the entry grants, before its type is applied. */
        val mask: Int,
        /** The trustee, or null when it cannot be read — and an unreadable trustee is never safe. */
        val sid: String?,
    ) {
        override fun toString(): String = "Ace(type=$type, flags=$flags, mask=$mask, sid=$sid)"
    }

    /** Everything known about one path the service reads. */
    data class PathInfo(
        /** The path these facts are about, echoed back so a refusal can name it. */
        val path: String,
        /** Whether the path exists at all. */
        val exists: Boolean,
        /** Whether it is a folder rather than a file. */
        val directory: Boolean = false,
        /** Whether it is a link or junction — something that forwards elsewhere. */
        val link: Boolean = false,
        /** The owning SID, or null when not even that much can be read. */
        val owner: String? = null,
        /** The access list, or null when the object has none, which means every user can change it. */
        val aces: List<AccessEntry>? = emptyList(),
    ) {
        override fun toString(): String =
            "Entry(path=$path, exists=$exists, directory=$directory, link=$link, owner=$owner, aces=$aces)"
    }

    /** Whether the entry grants any of the rights that can replace the object. */
    fun grantsReplace(acl: AccessEntry): Boolean = grants(acl, REPLACE_RIGHTS)

    private fun grants(acl: AccessEntry, bits: Int): Boolean {
        // Deny entries never widen access, so they are skipped rather than weighed against allows;
        // only allow entries can make a path replaceable.
        if (acl.type in setOf(1, 6, 10, 12)) return false // the access-denied types
        // An inherit-only entry on a folder governs future children, not the folder, so it cannot
        // replace this object; the children are checked as entries of their own.
        if (acl.flags and INHERIT_ONLY != 0) return false
        return acl.mask and bits != 0
    }

    /**
     * Whether a path the service reads is owned by an administrator and can be changed by nothing
     * else. Refuses every reading it cannot prove: an object nobody could read is as good as one
     * anybody could write.
     */
    @Suppress("ReturnCount")
    fun problem(
        info: PathInfo,
        expectDirectory: Boolean,
        trustedElevation: (String) -> Boolean,
        name: (String) -> String = { it },
    ): String? {
        // The caller's check only adds identities; the three well-known ones are always accepted.
        fun trusted(sid: String) = wellKnownTrusted(sid) || trustedElevation(sid)
        val path = info.path
        if (!info.exists) return "$path is missing"
        // A link is refused before ownership and access are weighed, since those facts would
        // describe the link and not what it forwards to.
        if (info.link) return "$path is a link or junction"
        if (info.directory != expectDirectory) return "$path is not a ${if (expectDirectory) "folder" else "file"}"
        // Owner is checked before the access list because an owner can rewrite the list whatever
        // it says.
        val owner = info.owner ?: return "$path has no readable owner"
        if (!trusted(owner)) return "$path is owned by ${name(owner)}, which is not an administrator"
        // A null list is refused outright, while an empty list passes the loop below and returns
        // null, since no entry grants anyone a right.
        val acl = info.aces ?: return "$path has no access list, so every user can change it"
        for (entry in acl) {
            if (!grantsReplace(entry)) continue
            // A granting entry whose trustee cannot be read is refused instead of skipped, because
            // an unknown trustee could be anyone.
            val sid = entry.sid ?: return "$path has an access entry that could not be read"
            // The placeholders never match a token and OWNER RIGHTS stands for the owner, which
            // was already required to be trusted above.
            if (sid in NEVER_A_TOKEN || sid == OWNER_RIGHTS) continue
            if (!trusted(sid)) return "$path can be changed by ${name(sid)}, which is not an administrator"
        }
        return null
    }

    private fun plainPath(path: String): String = path.removePrefix("\\\\?\\")

    /**
     * Whether the running bundle is already the installed copy. The `\\?\` prefix is ignored on both
     * sides, and the running path must be an absolute drive path.
     */
    fun sameInstalledPath(running: String, installed: String): Boolean {
        // Only the running path must look like a drive path; the installed side is just stripped
        // and compared. For example "\\?\C:\A\incy.exe" matches "c:\a\INCY.EXE".
        val canonical = plainPath(running)
        return canonical.length > 3 && canonical[0].isLetter() && canonical[1] == ':' && canonical[2] == '\\' &&
            canonical.equals(plainPath(installed), ignoreCase = true)
    }

    /**
     * Whether a path is a safe place to install a privileged program to: an absolute local drive,
     * free of characters that address anything else — alternate streams, traversal.
     */
    fun localInstallPath(path: String): Boolean {
        if (path.length !in 4..<160) return false
        // The second test rejects non-ASCII letters whose lowercase form still falls outside a to
        // z handling, so only plain ASCII drive letters pass.
        if (!path[0].lowercaseChar().let { it in 'a'..'z' } || path[0] > '\u007F') return false
        // A doubled backslash after the drive would start an empty component, so "C:\\x" is
        // refused.
        if (path[1] != ':' || path[2] != '\\' || path[3] == '\\') return false
        if (path.endsWith('\\') || path.contains("\\..")) return false
        val tail = path.substring(2)
        // The drive colon is at index 1, so any colon from index 2 on names an alternate stream;
        // forward slashes are refused as a second separator.
        if (':' in tail || '/' in path) return false
        return true
    }

    /**
     * The folder to install into: the recorded machine value when there is one, else the default
     * under `programFiles`. A recorded value that is not a safe local path gives null, which the
     * caller reports rather than guesses around.
     */
    fun installDirectory(machineValue: String?, programFiles: String): String? {
        // Trailing backslashes are trimmed first, so "C:\INCY\\" is judged as "C:\INCY"; a value
        // of only backslashes counts as absent and falls back to the default.
        val recorded = machineValue?.trimEnd('\\')?.takeIf { it.isNotEmpty() }
        // A recorded but unsafe value gives null instead of the default, so a bad machine value is
        // never silently replaced.
        if (recorded != null) return recorded.takeIf { localInstallPath(it) }
        return "$programFiles\\INCY"
    }

    /** The folders and files the service opens, with whether each is a folder, without repeats. */
    fun checkedEntries(serviceHome: String, installDirectory: String): List<Pair<String, Boolean>> {
        val (folders, files) = serviceLayout(serviceHome)
        // distinct drops repeats, such as when the service home equals the install directory.
        return (
            listOf(installDirectory to true, "$installDirectory\\incy.exe" to false) +
                folders.map { it to true } +
                files.map { it to false }
            ).distinct()
    }

    /** The folders, and the files inside them, the service opens. */
    fun serviceLayout(serviceHome: String): Pair<List<String>, List<String>> {
        val bin = "$serviceHome\\app\\resources\\bin"
        val folders = listOf(serviceHome, "$serviceHome\\app", "$serviceHome\\app\\resources", bin)
        return folders to listOf("incy-worker.exe", "incycore.dll", "wintun.dll", "geoip.dat", "geosite.dat").map { "$bin\\$it" }
    }
}
