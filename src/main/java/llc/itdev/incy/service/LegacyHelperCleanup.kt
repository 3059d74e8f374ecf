/*
 * Detects and removes leftover sudoers rule files named incy or incy-<digits> in
 * /private/etc/sudoers.d on macOS by running an embedded bash script. The script first requires /,
 * /private, /private/etc and sudoers.d to be real directories owned by uid 0 with no group or
 * world write bit. In check mode it fails if any matching entry exists; in revoke mode it deletes
 * those entries and then checks again. revoke calls the unprivileged check first and runs the
 * script as root only if entries are found.
 */
package llc.itdev.incy.service

import llc.itdev.incy.platform.OsDetector

object LegacyHelperCleanup {
    /**
     * In this raw string ${'$'} yields a literal dollar sign for bash. The mode test rejects group
     * or world write bits: 0755 & 022 is 0 and passes, while 0775 & 022 is 020 and fails. A
     * directory listing longer than one line, such as one with ACL entries, also fails, and names
     * like incy-old are skipped.
     */
    private val script = """
        set -euo pipefail
        shopt -s nullglob
        owner=0
        etc=/private/etc
        rules_dir="${'$'}etc/sudoers.d"

        fail() {
            printf '%s\n' 'Cannot verify or revoke legacy INCY sudo permissions.' >&2
            exit 1
        }

        trusted_directory() {
            [[ ! -L "${'$'}1" && -d "${'$'}1" ]] || return 1
            local info listing
            info=${'$'}(/usr/bin/stat -f '%u %Lp' "${'$'}1") || return 1
            [[ "${'$'}info" =~ ^([0-9]+)\ ([0-7]{3,4})${'$'} ]] || return 1
            [[ "${'$'}{BASH_REMATCH[1]}" == "${'$'}owner" ]] || return 1
            (( (8#${'$'}{BASH_REMATCH[2]} & 022) == 0 )) || return 1
            listing=${'$'}(/bin/ls -lde "${'$'}1") || return 1
            [[ "${'$'}listing" != *$'\n'* ]]
        }

        for parent in / /private "${'$'}etc"; do
            trusted_directory "${'$'}parent" || fail
        done
        [[ -r "${'$'}etc" && -x "${'$'}etc" ]] || fail
        if [[ ! -e "${'$'}rules_dir" && ! -L "${'$'}rules_dir" ]]; then exit 0; fi
        trusted_directory "${'$'}rules_dir" || fail
        [[ -r "${'$'}rules_dir" && -x "${'$'}rules_dir" ]] || fail

        scan_rules() {
            local entry
            for entry in "${'$'}rules_dir"/incy "${'$'}rules_dir"/incy-*; do
                [[ "${'$'}{entry##*/}" =~ ^incy(-[0-9]+)?${'$'} ]] || continue
                [[ -L "${'$'}entry" || -e "${'$'}entry" ]] || continue
                [[ "${'$'}1" == revoke ]] || return 1
                if [[ ! -L "${'$'}entry" && -d "${'$'}entry" ]]; then return 1; fi
                /bin/rm -f -- "${'$'}entry" || return 1
            done
            return 0
        }

        case "${'$'}{1:-}" in
            check) scan_rules check ;;
            revoke)
                [[ "${'$'}(/usr/bin/id -u)" == "${'$'}owner" ]] || fail
                scan_rules revoke && scan_rules check || fail
                ;;
            *) fail ;;
        esac
    """.trimIndent()

    fun hasLegacySudo(): Boolean {
        if (!OsDetector.isMac) return false
        return runCatching {
            // A failed, timed-out or non-zero check counts as legacy permissions being present.
            val result = ShellUtils.runCommand(buildScriptArgs("check"), 3_000)
            result.exitCode?.let { it != 0 } ?: true
        }.getOrDefault(true)
    }

    @Synchronized
    fun revoke(): Result<Unit> = runCatching {
        if (!hasLegacySudo()) return@runCatching
        val command = buildScriptArgs("revoke").joinToString(" ", transform = ShellUtils::shellQuote)
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled, which keeps the command intact inside the AppleScript string literal.
        val escaped = command.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        val result = ShellUtils.runCommand(listOf("/usr/bin/osascript", "-e", "do shell script \"$escaped\" with administrator privileges"), 120_000)
        check(result.exitCode != null) { "Revoking legacy INCY sudo permissions timed out" }
        check(result.exitCode == 0) { "Could not revoke legacy INCY sudo permissions: ${result.output.trim().take(500)}" }
        // Success only means no incy sudoers rule files remain; other sudo rules are not inspected.
    }

    private fun buildScriptArgs(mode: String): List<String> {
        // env -i clears the environment except LC_ALL=C, and after -c bash takes incy-revoke as $0
        // and mode as $1.
        val argv = listOf(
            "/usr/bin/env", "-i", "LC_ALL=C", "/bin/bash", "--noprofile", "--norc", "-c",
            script, "incy-revoke", mode
        )
        return argv
    }
}
