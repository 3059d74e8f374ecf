package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.CancellationException
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.EndpointResolver
import llc.itdev.incy.platform.RequestFileWriter
import llc.itdev.incy.platform.TunnelService

/**
 * Запуск и остановка TUN-туннеля через привилегированный helper.
 * На macOS используется отдельный путь.
 */
internal object XrayHelper {

    /**
     * Запускает xray TUN через helper, затем настраивает маршруты и DNS.
     * Возвращает имя TUN-интерфейса. Если настройка маршрутов и DNS не удалась,
     * выполняет откат через teardown и возвращает исходную ошибку.
     */
    suspend fun startTunnel(
        configText: String,
        label: String,
        bypassRoutes: List<String>,
        useSystemDns: Boolean
    ): Result<String> {
        // На macOS туннель строится отдельным путём.
        if (OsDetector.isMac) {
            return connectMacTunnel(configText, label, bypassRoutes, useSystemDns)
        }
        // Refuse to start when the whole app runs elevated; the helper obtains privileges itself.
        if (EndpointResolver.isElevated()) {
            return Result.failure(IllegalStateException(
                "INCY запущен от имени root (через sudo или pkexec). Закройте приложение и запустите " +
                "его обычным пользователем: для туннеля системный модуль INCY сам получает нужные права, " +
                "запуск всего приложения от root не требуется."))
        }
        val timer = ConnectTimer("helper")
        try {
            timer.logStep("helper installation check")
            ensureWorkerDir(workerDir)
            // Каталог geo-файлов передаётся worker-у отдельным аргументом.
            val geoResourceDir = File(workerDir, "geo").also { ensureWorkerDir(it) }
            val staged = OutboundPatcher.patchOutbounds(configText)
            val withLog = injectLogConfig(staged, workerDir)
            // The DNS address is read before any files are written, so a config without tun
            // settings fails here with nothing on disk changed.
            val systemDnsAddress = extractTunSettings(withLog).getJSONObject("mapDns").getString("address")

            configFile.writeText(withLog)
            // Копия конфига для worker-а рядом с основным файлом.
            RequestFileWriter.write(File(configFile.path + ".worker"), withLog)
            AppLogger.clearLog()
            geoResourceDir.let { copyGeoAssets(it) }
            timer.logStep("asset staging and physical route")

            val result = runHelper(listOf(
                "start-xray-tun",
                "/opt/incy/lib/app/resources/bin/incy-worker",
                configFile.absolutePath,
                pidFile.absolutePath,
                logFile.absolutePath,
                geoResourceDir.absolutePath,
                TunnelService.TUN_DEVICE
            ))
            // Mark the helper active only after start-xray-tun succeeds; if it fails, no state is
            // set and there is nothing to roll back yet.
            if (result.isFailure) return Result.failure(result.exceptionOrNull()!!)
            helperActive = true

            // helper выводит в stdout имя созданного TUN-устройства; берём первую
            // строку, похожую на имя туннельного интерфейса.
            val tunName = result.getOrThrow()
                .lineSequence()
                .map { it.trim() }
                .firstOrNull {
                    // The configured device name is checked first; otherwise any utun, tun or wwan
                    // prefix is accepted, and the first matching line wins.
                    it == TunnelService.TUN_DEVICE ||
                        it.startsWith("utun") ||
                        it.startsWith("tun") ||
                        it.startsWith("wwan")
                }
            // With no recognisable device name in stdout, return the first 200 characters of
            // helper output and the last 500 of the log so the failure can be diagnosed.
            if (tunName == null) {
                val reported = result.getOrThrow().take(200)
                val tail = if (logFile.exists()) logFile.readText().takeLast(500) else ""
                return Result.failure(Exception(
                    "helper start-xray-tun: no tun device reported. helper stdout: '$reported'. log: $tail"))
            }
            tunDevice = tunName
            AppLogger.info("XrayHelper", "xray TUN attached to $tunName")
            timer.logStep("TUN creation")

            val setupArgs = mutableListOf(
                "setup-routes-dns",
                tunName,
                "8888",
                "100"
            ).apply {
                // Адрес DNS из конфига передаётся только при использовании системного DNS.
                if (useSystemDns) add(systemDnsAddress)
            }
            val setupResult = runHelper(setupArgs)
            if (setupResult.isFailure) {
                // Откатываем уже сделанное; ошибка отката добавляется к исходной как подавленная.
                val cause = setupResult.exceptionOrNull()!!
                // A failed teardown is attached to the setup error as suppressed, so the caller
                // still sees why route and DNS setup failed and can also see why the rollback did
                // not finish.
                runHelper(teardownArgs()).onFailure { teardownCause -> cause.addSuppressed(teardownCause) }
                return Result.failure(cause)
            }
            // Set only when system DNS was passed to the helper, so cleanup is recorded as needed
            // only for that case.
            if (useSystemDns) cleanupRequested = true
            timer.logStep("routes and Linux DNS")
            return Result.success(tunName)
        } catch (e: CancellationException) {
            // Отмену корутины пробрасываем дальше, а не превращаем в отказ.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Снимает туннель через teardown helper-а и при успехе сбрасывает сохранённое состояние.
     */
    suspend fun cleanupTunnel(): Result<Unit> {
        // На macOS туннель останавливается отдельным путём.
        if (OsDetector.isMac) return stopMacTunnel()
        val result = runHelper(teardownArgs())
        // State is cleared only on a successful teardown, so a failed one leaves the tunnel marked
        // active and it can be retried.
        if (result.isSuccess) {
            helperActive = false
            cleanupRequested = false
            tunDevice = null
        }
        // The helper's stdout is dropped; only success or the error is returned.
        return result.map { }
    }

}
