package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Определение окружения запуска (Flatpak/Snap/AppImage/SteamOS), проверка
 * прав процесса и поиск агента повышения привилегий (pkexec/sudo/doas).
 */
object EndpointResolver {

    // region linux packaging detection

    /** Собрано ли приложение в Flatpak-песочнице. */
    val isFlatpak: Boolean by lazy {
        // Either the sandbox's info file or a non-blank FLATPAK_ID is enough. A blank variable
        // alone is not.
        File("/.flatpak-info").exists() || System.getenv("FLATPAK_ID")?.isNotBlank() == true
    }

    /** Собрано ли приложение в Snap-песочнице. */
    val isSnap: Boolean by lazy {
        System.getenv("SNAP")?.isNotBlank() == true
    }

    /** Запущено ли из AppImage (задана переменная окружения APPIMAGE). */
    val isAppImage: Boolean by lazy {
        System.getenv("APPIMAGE")?.isNotBlank() == true
    }

    /**
     * Запущено ли на Steam Deck (SteamOS).
     * Detected via ID / ID_LIKE containing steamos or steamholo in /etc/os-release.
     */
    val isSteamOS: Boolean by lazy {
        if (!OsDetector.isLinux) return@lazy false
        try {
            val f = File("/etc/os-release")
            if (!f.exists()) return@lazy false
            // The file is lowercased once, so "ID=SteamOS" and "ID_LIKE=steamos" match the
            // lowercase prefixes. Any line with an id or id_like prefix that mentions either
            // marker is accepted.
            val content = f.readText().lowercase()
            // ID=steamos или ID_LIKE=steamos — явный маркер SteamOS.
            content.lineSequence().any {
                (it.startsWith("id=") || it.startsWith("id_like=")) &&
                    (it.contains("steamos") || it.contains("steamholo"))
            }
        } catch (e: Exception) {
            // A missing or unreadable os-release means not SteamOS; detection never throws out of
            // the lazy initializer.
            false
        }
    }

    // endregion

    // region privilege

    /** Кэшированный флаг «процесс запущен с правами владельца». */
    @Volatile
    private var cached: Boolean? = null

    /** Фиксированный PATH для дочерних процессов. */
    const val SAFE_PATH = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"

    /** Известные расположения эскалаторов; проверяются до поиска через shell. */
    private val PKEXEC_CANDIDATES = listOf(
        "/usr/bin/pkexec",
        "/bin/pkexec",
        "/usr/local/bin/pkexec",
        "/run/wrappers/bin/pkexec",
        "/usr/sbin/pkexec",
    )
    private val SUDO_CANDIDATES = listOf(
        "/usr/bin/sudo",
        "/bin/sudo",
        "/usr/local/bin/sudo",
    )
    private val DOAS_CANDIDATES = listOf(
        "/usr/bin/doas",
        "/bin/doas",
        "/usr/local/bin/doas",
    )

    /**
     * Возвращает true, если текущий процесс работает с максимальными правами
     * (root на Unix, Administrator на Windows). Результат кэшируется.
     */
    fun isElevated(): Boolean {
        // The first computed answer is reused for the life of the process. Two threads racing here
        // both compute the same value, so the volatile write is harmless.
        cached?.let { return it }
        val result = when {
            OsDetector.isWindows -> WindowsElevation.isAdministrator()
            OsDetector.isMac -> isRootMac()
            else -> isRootLinux()
        }
        cached = result
        return result
    }

    /** На Linux проверяем, что uid процесса == 0. */
    private fun isRootLinux(): Boolean {
        // This is a fast path on the user.name property alone. Otherwise the effective check falls
        // to /proc, where "Uid:\t0\t0\t0\t0" yields 0 from the first numeric field.
        if (System.getProperty("user.name") == "root") return true
        return try {
            // `/proc/self/status` содержит `Uid:\treal eff saved fs`; берём первое числовое поле.
            File("/proc/self/status").readLines()
                .firstOrNull { it.startsWith("Uid:") }
                ?.split("\t", " ")
                ?.firstOrNull { it.toIntOrNull() != null }
                ?.let { it.toIntOrNull() == 0 }
                ?: false
        } catch (e: Exception) {
            // If /proc is unreadable or has no Uid line, the process is treated as not elevated
            // rather than failing.
            false
        }
    }

    /** На macOS используем `id -u`: 0 = root. */
    private fun isRootMac(): Boolean {
        return try {
            val process = ProcessBuilder("id", "-u").redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText().trim()
            // The output is read to EOF before waitFor, so a child that fills its pipe cannot
            // block. The 2-second wait bounds only the exit after the output closes.
            process.waitFor(2, TimeUnit.SECONDS)
            // Anything that isn't exactly "0" after trimming, including empty output or an error
            // message merged from stderr, counts as not root.
            out.toIntOrNull() == 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Ищет исполняемый файл [name]: сначала среди [candidates], затем через
     * `command -v` с PATH = [SAFE_PATH]. Возвращает файл либо null.
     */
    private fun resolveExecutable(name: String, candidates: List<String>): File? {
        // The fixed candidate paths win over the shell lookup, so a binary found in a known
        // location never depends on starting a shell.
        candidates.firstOrNull { File(it).canExecute() }?.let { return File(it) }
        return try {
            // `name` goes into the shell command unquoted; this is only called with the literal
            // names pkexec, sudo and doas, and PATH is pinned to SAFE_PATH so `command -v` does
            // not search the caller's PATH.
            val process = ProcessBuilder("sh", "-c", "command -v $name")
                .apply { environment()["PATH"] = SAFE_PATH }
                .redirectErrorStream(false)
                .start()
            val out = process.inputStream.bufferedReader().readText().trim()
            // The output counts only if the shell exits within 3 seconds with status 0 and prints
            // a path that is executable. A timed-out or empty lookup yields null.
            if (process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0 &&
                out.isNotEmpty() && File(out).canExecute()
            ) File(out) else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Возвращает префикс команды для запуска с правами root
     * (`pkexec`, `sudo -n` или `doas`). Если ничего не найдено — `null`.
     */
    fun resolveLinuxEscalator(): List<String>? {
        // pkexec даёт GUI-диалог PolicyKit — пользователь вводит пароль.
        resolveExecutable("pkexec", PKEXEC_CANDIDATES)?.let { return listOf(it.absolutePath) }
        // sudo -n НЕ спрашивает пароль: работает только при NOPASSWD, иначе вернёт ошибку.
        resolveExecutable("sudo", SUDO_CANDIDATES)?.let { return listOf(it.absolutePath, "-n") }
        resolveExecutable("doas", DOAS_CANDIDATES)?.let { return listOf(it.absolutePath) }
        // Null means none of the three was found, either at a known path or through the pinned
        // PATH.
        return null
    }

    /**
     * Проверяет, задан ли пароль у текущего пользователя (`passwd -S`).
     *
     * Возвращаем `true`, если пароль задан (`P`); `false` — нет (`L`/`NP`);
     * `null` — не удалось определить (не Linux, passwd недоступен и т.п.).
     */
    fun hasPassword(): Boolean? {
        if (!OsDetector.isLinux) return null
        return try {
            val user = System.getProperty("user.name") ?: return null
            val process = ProcessBuilder("passwd", "-S", user)
                .apply { environment()["PATH"] = SAFE_PATH }
                .redirectErrorStream(true)
                .start()
            val out = process.inputStream.bufferedReader().readText().trim()
            // Output is read fully before the timeout check. On timeout the child is killed and
            // the password state is reported as unknown rather than guessed.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            if (process.exitValue() != 0 || out.isBlank()) return null
            // Код статуса — во 2-м поле вывода.
            val status = out.split(Regex("\\s+")).getOrNull(1) ?: return null
            when (status) {
                "P" -> true   // Password set
                "L" -> false  // Locked (пароль не задан / заблокирован)
                "NP" -> false // No password
                else -> null  // неизвестный код
            }
        } catch (e: Throwable) {
            null
        }
    }

    const val ROOT_LAUNCH_MESSAGE = "INCY запущен от имени root (через sudo или pkexec). " +
        "Закройте приложение и запустите его обычным пользователем: для туннеля " +
        "системный модуль INCY сам получает нужные права, запуск всего приложения " +
        "от root не требуется."

    const val NO_ESCALATOR_MESSAGE = "No privilege-escalation agent (pkexec/sudo/doas) is available. " +
        "TUN mode needs root to configure routing. On Steam Deck / immutable or sandboxed " +
        "installs this often isn't exposed \u2014 install the .deb / .rpm into a mutable system, " +
        "or use System Proxy mode instead."

    /** Текст подсказки, когда эскалатора нет — зависит от окружения запуска. */
    fun noEscalatorMessage(): String = when {
        // The order matters here: the sandbox checks come before SteamOS, so a Flatpak running on
        // a Deck gets the Flatpak message.
        isFlatpak -> "TUN-режим недоступен в Flatpak-сборке: песочница " +
            "монтируется с nosuid, поэтому ни setuid-хелпер, ни файловые " +
            "capabilities внутри неё не работают, а хостовый pkexec из " +
            "песочницы недоступен. Используйте режим System Proxy, либо " +
            "установите обычную сборку (tarball / .deb / .rpm) вне Flatpak."
        isSnap -> "TUN-режим недоступен в Snap-сборке: доступ к /dev/net/tun " +
            "и смена маршрутов заблокированы конфайнментом. Используйте " +
            "режим System Proxy или установите обычную сборку."
        isSteamOS -> buildString {
            append("На Steam Deck TUN-режим не работает «из коробки». ")
            // Only a definite "no password" picks the passwd advice. An unknown result (null)
            // falls through to the polkit explanation.
            val noPwd = hasPassword() == false
            if (noPwd) {
                append("Причина: у пользователя deck по умолчанию НЕ ЗАДАН пароль, ")
                append("поэтому pkexec и sudo не могут ничего подтвердить. ")
                append("Чтобы включить TUN: перейдите в Desktop Mode, откройте ")
                append("Konsole, выполните `passwd` и задайте пароль, затем ")
                append("перезапустите INCY. ")
            } else {
                append("Требуется агент авторизации polkit, которого нет в Game Mode. ")
                append("Настройку нужно выполнять в Desktop Mode. ")
            }
            append("Обратите внимание: система обновляется атомарно (A/B-разделы), ")
            append("поэтому изменения в системных каталогах могут пропасть после ")
            append("обновления SteamOS. Самый надёжный вариант на Deck — режим System Proxy.")
        }
        else -> "Не найден агент повышения привилегий (pkexec/sudo/doas). " +
            "TUN-режиму нужен root для настройки маршрутизации. Установите " +
            "polkit или sudo, либо используйте режим System Proxy."
    }

    // endregion
}
