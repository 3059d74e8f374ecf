/*
 * Measures latency to a proxy server in one of several modes and returns milliseconds, -1 for a
 * local target without a proxy config, or null on failure. probeAsync moves the work onto the IO
 * dispatcher and calls probeByMethod. probeByMethod takes host, port and SNI from the outbounds of
 * a JSON config, or from its arguments, and then runs one of four probes: TCP connect timing, a
 * direct TLS request, a system ping, or an HTTP request through a short-lived worker process
 * (probeGuarded and xrayPing). The only state shared across calls is a fair semaphore that caps
 * concurrent worker probes and an atomic counter that tags their log lines. Each probe turns
 * failures into null, but the worker path rethrows InterruptedException so cancellation reaches
 * the caller.
 */
package llc.itdev.incy.util

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.FerrumVerifier
import llc.itdev.incy.platform.MacTcpProbe
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.RequestFileWriter
import llc.itdev.incy.platform.WorkerBinaryLocator
import llc.itdev.incy.service.ConfigParser
import llc.itdev.incy.service.FileLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// NetworkProbe — server latency via TCP, HTTPS-GET-through-proxy, or ICMP ping.

class NetworkProbe private constructor() {

    companion object {
        /**
         * The TCP, TLS and ping probes report null for any time of 11000 ms or more; the worker
         * path does not apply this limit.
         */
        private val MAX_REPLY_TIMEOUT = 11000
        val instance = NetworkProbe()
        /**
         * Only probeGuarded acquires and releases this semaphore. At most four worker probes run
         * at once, and fairness serves waiting threads in arrival order.
         */
        private val concurrencyLimit = Semaphore(4, true)
        /**
         * Each worker probe gets the next id, starting at 1, so the log lines of concurrent probes
         * can be told apart.
         */
        private val requestCounter = AtomicLong()
        /**
         * The message goes through LogRedactor.redactUrls before it is written under the PING tag.
         */
        private fun logPing(id: Long, msg: String) {
            FileLogger.write("PING", "id=$id ${LogRedactor.redactUrls(msg)}")
        }
        /**
         * Compared against the lowercased protocol value; outbounds with any other protocol are
         * skipped by both outbound parsers.
         */
        private val OUTBOUND_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")

        /** Accepts every certificate: the TLS probe only times the round trip. */
        private class TrustAllManager : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
        }

        /**
         * The host is resolved before the clock starts, so only the connect time is measured. The
         * socket is closed as soon as it connects. An unresolvable host, a refused connection or a
         * timeout all end in the catch and return null.
         */
        private fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Int? {
            return try {
                val addr = InetAddress.getByName(host)
                // macOS uses its own TCP probe.
                if (OsDetector.isMac) return MacTcpProbe.test(addr, port, timeoutMs)
                val sockAddr = InetSocketAddress(addr, port)
                val start = System.nanoTime()
                java.net.Socket().use { it.connect(sockAddr, timeoutMs) }
                // Integer division truncates, so 2.9 ms becomes 2 and a sub-millisecond connect
                // returns 0.
                val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
                if (ms < MAX_REPLY_TIMEOUT) ms else null
            } catch (_: Exception) { null }
        }

        // Resolves each distinct host name to an IP address; hosts that fail to resolve are left out.
        fun resolveHosts(servers: List<String>): Map<String, String> =
            servers.toSet()
            .mapNotNull { host ->
                try {
                    // Only the first address from getByName is kept; an IP literal maps to itself.
                    // Duplicate input names collapse through toSet.
                    java.net.InetAddress.getByName(host).hostAddress?.let { host to it }
                } catch (_: Exception) { null }
            }.toMap()

        /**
         * The clock starts before the TCP connect, so the result covers the connect, the TLS
         * handshake, sending the request and the first byte of the reply. Any exception, including
         * a read timeout, returns null.
         */
        private fun httpsProbe(host: String, port: Int, sni: String, method: String, timeoutMs: Int): Int? {
            return try {
                val localIp = findLocalAddress()
                val serverAddr = InetSocketAddress(InetAddress.getByName(host), port)
                val start = System.nanoTime()

                java.net.Socket().use { socket ->
                    if (localIp != null) socket.bind(InetSocketAddress(localIp, 0))
                    socket.connect(serverAddr, timeoutMs)
                    socket.soTimeout = timeoutMs

                    // Certificates are not validated: only the round-trip time is measured,
                    // also against servers with self-signed certificates.
                    val ctx = javax.net.ssl.SSLContext.getInstance("TLS")
                    ctx.init(null, arrayOf(TrustAllManager()), null)
                    val ssf = ctx.socketFactory
                    // Layers TLS over the socket that is already connected and passes sni as the
                    // peer host name. The final true makes closing ssl also close the underlying
                    // socket.
                    val ssl = ssf.createSocket(socket, sni, port, true) as javax.net.ssl.SSLSocket
                    ssl.soTimeout = timeoutMs
                    ssl.startHandshake()

                    val writer = BufferedWriter(OutputStreamWriter(ssl.outputStream, Charsets.UTF_8), 8192)
                    // A minimal HTTP/1.1 request. The Host header carries sni, not the IP that was
                    // connected to.
                    writer.write("$method / HTTP/1.1\r\nHost: $sni\r\nConnection: close\r\n\r\n")
                    writer.flush()
                    // Blocks until the first response byte arrives, the stream ends, or soTimeout
                    // throws. The status is never inspected, so any reply counts as success.
                    ssl.inputStream.read()
                    ssl.close()
                }
                val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
                if (ms < MAX_REPLY_TIMEOUT) ms else null
            } catch (_: Exception) { null }
        }

        private fun probeGuarded(json: String, timeoutSec: Int, url: String, method: String): Int? {
            // Example: if normalizeSeconds yields 5, the caller waits up to 7 s for a permit and
            // gets null without probing if none frees up. release runs only after a successful
            // acquire.
            val waitSeconds = PingTimer.normalizeSeconds(timeoutSec).toLong() + 2L
            if (!concurrencyLimit.tryAcquire(waitSeconds, TimeUnit.SECONDS)) return null
            return try { xrayPing(json, timeoutSec, url, method) } finally { concurrencyLimit.release() }
        }

        private fun xrayPing(json: String, timeoutSec: Int, url: String, method: String): Int? {
            val reqId = requestCounter.incrementAndGet()
            val totalStart = System.nanoTime()
            // The same timer supplies the remaining budget to the worker check, the listener wait,
            // each readiness check and the HTTP timeout.
            val timer = PingTimer(timeoutSec)
            logPing(reqId, "start timeout=${timeoutSec}s method=$method concurrency=${4}")

            val binary = WorkerBinaryLocator.find()
            if (binary == null) {
                logPing(reqId, "failed: INCY worker missing for ${System.getProperty("os.arch")}")
                return null
            }
            if (!WorkerBinaryLocator.ensureExecutable(binary)) {
                logPing(reqId, "failed: bundled ${binary.name} exists but is not executable")
                return null
            }
            // Check the worker binary before any probe traffic.
            try { FerrumVerifier.requireCompatible(binary, timer.remainingMillis()) }
            catch (e: InterruptedException) { throw e }
            catch (e: Exception) {
                logPing(reqId, "failed: ${e.message}")
                return null
            }

            val cfgJ = try { JSONObject(json) } catch (_: Exception) {
                logPing(reqId, "failed: invalid probe JSON")
                return null
            }
            // This key is for this method only. It is read and then removed before the config is
            // built. When it is present, both geo files must be readable there, and the directory
            // then becomes XRAY_LOCATION_ASSET instead of AppPaths.geoAssetsPath.
            val requestedGeoDirectory = cfgJ.optString("_incyPingGeoDirectory")
                .takeIf { it.isNotBlank() }
            cfgJ.remove("_incyPingGeoDirectory")
            requestedGeoDirectory?.let { geoDirectory ->
                if (!listOf("geoip.dat", "geosite.dat").all { File(geoDirectory, it).canRead() }) {
                    logPing(reqId, "failed: ping geo files are missing or unreadable")
                    return null
                }
            }

            // Binds port 0 to get a free port number and closes that socket at once. The same
            // number is passed to buildProbeConfig and later used for the readiness check and as
            // the local SOCKS proxy.
            val port = try { ServerSocket(0).use { it.localPort } } catch (_: Exception) { return null }

            val builtConfig = try { ConfigParser.instance.buildProbeConfig(cfgJ.toString(), port) } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                logPing(reqId, "failed: unsafe or invalid probe config: ${e.message}")
                return null
            }

            // The built config reaches the worker on stdin from tmpJson, and stdout and stderr are
            // merged into tmpLog. Both files are deleted in the outer finally.
            val tmpJson = File.createTempFile("xray_ping_", ".json")
            val tmpLog = File.createTempFile("xray_ping_", ".log")
            var proc: Process? = null
            try {
                RequestFileWriter.write(tmpJson, builtConfig)

                val pb = ProcessBuilder(binary.absolutePath, "--worker-v1").redirectInput(tmpJson)
                pb.redirectErrorStream(true)
                pb.redirectOutput(tmpLog)
                pb.environment()["XRAY_LOCATION_ASSET"] = requestedGeoDirectory ?: AppPaths.geoAssetsPath

                timer.remainingMillis()
                proc = pb.start()

                // Wait for the worker's SOCKS listener with a growing back-off.
                val ps = min(5_000L, timer.remainingMillis())
                val waitStart = System.nanoTime()
                var waitTime = 10L
                var ready = false
                while (isProcessAlive(proc) && (System.nanoTime() - waitStart) / 1_000_000 < ps) {
                    if (isPortListening(port, timer)) { ready = true; break }
                    val remaining = (ps - (System.nanoTime() - waitStart) / 1_000_000)
                    if (remaining <= 0) break
                    Thread.sleep(min(waitTime, remaining))
                    waitTime = min(waitTime * 2, 50L)
                }

                // Reached when the worker exited or the cap passed before a readiness check
                // succeeded.
                if (!ready) {
                    logPing(reqId, "failed: Xray SOCKS listener did not start")
                    return null
                }
                val ready2 = (System.nanoTime() - totalStart) / 1_000_000
                logPing(reqId, "ready setup=${ready2}ms")

                // Example: if normalizeSeconds gives 5 and 3200 ms remain, all three HTTP timeouts
                // are 3200 ms. The value is never below 1 ms.
                val replyMs = timer.timeoutSeconds
                val urlMs = timer.remainingMillis()
                val httpTimeoutMs = min(
                    PingTimer.normalizeSeconds(replyMs).toLong() * 1_000L,
                    urlMs,
                ).coerceAtLeast(1L)
                // Redirects are not followed, so a 3xx reply is timed itself. Retries are off, so
                // exactly one attempt is made through the worker's SOCKS port.
                val client = OkHttpClient.Builder()
                    .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                    .callTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                    .connectTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .build()
                val httpStart = System.nanoTime()
                try {
                    return client.newCall(Request.Builder().url(url).method(method, null).build())
                        .execute().use { response ->
                            val ms = ((System.nanoTime() - httpStart) / 1_000_000).toInt().coerceAtLeast(1)
                            logPing(reqId, "HTTP ${response.code} raw=${ms}ms")
                            // Codes 200 to 399 count as success, so a 301 returns its time while a
                            // 404 is only logged and gives null.
                            return ms.takeIf { response.code in 200..399 }
                        }
                } finally {
                    // A new client is built for each probe; evicting its pool closes its pooled
                    // connections before the worker is killed.
                    client.connectionPool.evictAll()
                }
            } catch (e: InterruptedException) { throw e }
              catch (e: Exception) {
                logPing(reqId, "failed: ${e.javaClass.simpleName}: ${e.message}")
                return null
              } finally {
                // The worker is killed whatever the outcome. An interrupt during the short wait
                // restores the interrupt flag instead of throwing from finally.
                proc?.destroyForcibly()
                try { proc?.waitFor(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                runCatching {
                    java.io.RandomAccessFile(tmpLog, "r").use { raf ->
                        val length = minOf(raf.length(), 8192L).toInt()
                        raf.seek(raf.length() - length)
                        val bytes = ByteArray(length)
                        raf.readFully(bytes)
                        bytes.toString(Charsets.UTF_8).lineSequence()
                            .filter { it.isNotBlank() }
                            .forEach { logPing(reqId, "core: $it") }
                    }
                }
                tmpLog.delete()
                tmpJson.delete()
              }
        }

        fun isLocalHost(host: String): Boolean {
            val h = host.trim().lowercase()
            return h == "0.0.0.0" || h == "127.0.0.1" || h == "localhost" || h == "[::]" || h == "[::1]" || h == "::" || h == "::1" || h.isEmpty()
        }

        // Runs the probe on the IO dispatcher. The result is in milliseconds, -1 for a local
        // address without a proxy config, or null when the probe failed.
        suspend fun probeAsync(
            serverIp: String, port: Int, sni: String?,
            rawJson: String?, timeoutMs: Int, fallbackIp: String?,
            mode: String, proxyJson: String?, pingUrl: String
        ): Int? = runInterruptible(Dispatchers.IO) {
            // runInterruptible turns coroutine cancellation into a thread interrupt of this
            // blocking call, and a thrown InterruptedException into cancellation.
            probeByMethod(serverIp, port, sni, rawJson, timeoutMs, fallbackIp, mode, proxyJson, pingUrl)
        }

        // Returns (host, port, sni) of the first supported outbound with TLS or Reality,
        // else of the first supported outbound.
        private fun parseFirstOutbound(rawJson: String?): Triple<String, Int, String>? {
            rawJson ?: return null
            return try {
                val outbounds = JSONObject(rawJson).optJSONArray("outbounds") ?: return null
                // The first supported outbound with an endpoint is kept as a fallback. The loop
                // returns early at the first one with tls or reality. Example: vmess without
                // security and then trojan with tls gives the trojan endpoint. Any JSON error,
                // including a non-object element, gives null.
                var fallback: Triple<String, Int, String>? = null
                for (i in 0 until outbounds.length()) {
                    val obj = outbounds.getJSONObject(i)
                    val proto = obj.optString("protocol", "").lowercase()
                    if (proto !in OUTBOUND_PROTOCOLS) continue
                    val endpoint = endpointOf(obj) ?: continue
                    if (fallback == null) fallback = endpoint
                    val security = obj.optJSONObject("streamSettings")
                        ?.optString("security", "")?.lowercase().orEmpty()
                    if (security in listOf("tls", "reality")) {
                        return endpoint
                    }
                }
                fallback
            } catch (_: Exception) { null }
        }

        // Returns the endpoints of all supported proxy outbounds.
        private fun parseAllOutbounds(rawJson: String?): List<Triple<String, Int, String>> {
            rawJson ?: return emptyList()
            return try {
                val outbounds = JSONObject(rawJson).optJSONArray("outbounds") ?: return emptyList()
                // Keeps the config order. One malformed element makes the whole result empty
                // through the catch.
                val results = mutableListOf<Triple<String, Int, String>>()
                for (i in 0 until outbounds.length()) {
                    val obj = outbounds.getJSONObject(i)
                    val proto = obj.optString("protocol", "").lowercase()
                    if (proto !in OUTBOUND_PROTOCOLS) continue
                    endpointOf(obj)?.let(results::add)
                }
                results
            } catch (_: Exception) { emptyList() }
        }

        private fun endpointOf(obj: JSONObject): Triple<String, Int, String>? {
            // Looks for the endpoint in vnext[0], else in the address and port of settings itself,
            // then in servers[0] if either is still missing. A port of zero or less counts as
            // missing.
            val settings = obj.optJSONObject("settings") ?: return null
            var host: String? = null
            var port: Int? = null
            val vnext = settings.optJSONArray("vnext")
            if (vnext != null && vnext.length() > 0) {
                val target = vnext.getJSONObject(0)
                host = target.optString("address", null)
                port = target.optInt("port", 0).takeIf { it > 0 }
            } else {
                host = settings.optString("address", null)
                port = settings.optInt("port", 0).takeIf { it > 0 }
            }
            if (host == null || port == null) {
                val servers = settings.optJSONArray("servers")
                if (servers != null && servers.length() > 0) {
                    val target = servers.getJSONObject(0)
                    host = target.optString("address", null)
                    port = target.optInt("port", 0).takeIf { it > 0 }
                }
            }
            if (host == null || port == null) return null
            val stream = obj.optJSONObject("streamSettings")
            // tlsSettings wins whenever that object exists, even without serverName;
            // realitySettings is used only when there is no tlsSettings object. With no
            // serverName, the SNI falls back to host.
            val security = stream?.optJSONObject("tlsSettings") ?: stream?.optJSONObject("realitySettings")
            val sni = security?.optString("serverName", host) ?: host
            return Triple(host, port, sni)
        }

        // Sends one system ping and parses the reply time.
        private fun pingHost(host: String, timeoutSec: Int): Int? {
            return try {
                // Windows takes a count with -n and a wait in milliseconds with -w; other systems
                // take -c and a wait in seconds with -W. Example: timeoutSec 3 gives "-w 3000" or
                // "-W 3".
                val cmd = if (OsDetector.isWindows) arrayOf("ping", "-n", "1", "-w", (timeoutSec * 1_000).toString(), host)
                          else                      arrayOf("ping", "-c", "1", "-W", timeoutSec.toString(), host)
                val proc = Runtime.getRuntime().exec(cmd)
                // The process gets two seconds more than the ping's own wait before it is killed
                // and the result is null.
                val ok = proc.waitFor(timeoutSec.toLong() + 2, TimeUnit.SECONDS)
                if (!ok) { proc.destroyForcibly(); return null }
                if (proc.exitValue() != 0) return null

                val stdout = proc.inputStream.bufferedReader().readText()
                // The exit code alone is not trusted; the reply time must be in the output.
                val ms = Regex("""time[=<]([\d.]+)\s*ms""").find(stdout)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()
                ms?.takeIf { it < MAX_REPLY_TIMEOUT }
            } catch (_: Exception) { null }
        }

        private fun findLocalAddress(): java.net.InetAddress? {
            return try {
                // Picks the first IPv4 address on an up, non-loopback interface, skipping wwan99,
                // tun_incy and names starting with wintun or utun. The order follows the interface
                // enumeration.
                NetworkInterface.getNetworkInterfaces()?.toList()
                    ?.filter { it.isUp && !it.isLoopback && it.name != "wwan99" && it.name != "tun_incy" && !it.name.startsWith("wintun") && !it.name.startsWith("utun") }
                    ?.flatMap { it.inetAddresses.toList() }
                    ?.firstOrNull { it is java.net.Inet4Address && !it.isLoopbackAddress }
            } catch (_: Exception) { null }
        }

        private fun isProcessAlive(p: Process): Boolean = p.isAlive

        private fun isPortListening(port: Int, timer: PingTimer): Boolean =
            SocksProbe.checkSocks(port, minOf(200L, timer.remainingMillis()).toInt().coerceAtLeast(1))

        // Measures latency with the selected mode:
        //   proxy_head / proxy_get -> HTTP HEAD or GET of pingUrl through the Xray worker
        //   incy -> HTTP GET (through the worker with a proxy config, else direct TLS), scaled down
        //   icmp -> system ping
        //   tcp  -> socket connect time, also the fallback of a direct probe without result
        private fun probeByMethod(
            serverIp: String, port: Int, sni: String?, rawJson: String?, timeoutMs: Int, fallbackIp: String?,
            mode: String, proxyJson: String?, pingUrl: String
        ): Int? {
            // With an observatory config, probe every outbound and report the fastest one.
            val hasSmartRouting = rawJson != null && (rawJson.contains("burstObservatory") || rawJson.contains("\"observatory\""))
            // Applies only to icmp and tcp with more than one parsed outbound. Local hosts are
            // skipped rather than given -1, only positive times count, and the result is null if
            // every outbound fails.
            if (hasSmartRouting && (mode == "icmp" || mode == "tcp")) {
                val allOutbounds = parseAllOutbounds(rawJson)
                if (allOutbounds.size > 1) {
                    // Integer division: 2500 ms becomes a 2 s ping wait, and anything under 1000
                    // ms becomes 0.
                    val t = timeoutMs / 1_000
                    var minMs: Int? = null
                    for ((h, outboundPort, _) in allOutbounds) {
                        val ms = if (isLocalHost(h)) null else when (mode) {
                            "icmp" -> pingHost(h, t)
                            else -> tcpConnectLatency(h, outboundPort, timeoutMs)
                        }
                        if (ms != null && ms > 0 && (minMs == null || ms < minMs)) minMs = ms
                    }
                    return minMs
                }
            }

            var host = serverIp
            var targetPort = port
            var targetSni = sni ?: serverIp
            // A parsed outbound replaces the host, port and SNI from the arguments. Without one,
            // the host is fallbackIp or serverIp, with the port and sni arguments, and the SNI
            // defaults to serverIp.
            val parsed = parseFirstOutbound(rawJson)
            if (parsed != null) {
                host = parsed.first; targetPort = parsed.second; targetSni = parsed.third
            } else {
                host = fallbackIp ?: serverIp
            }

            // A local address without a proxy config counts as reachable, marked by -1.
            if (isLocalHost(host) && proxyJson == null) return -1

            val t = timeoutMs / 1_000
            when (mode) {
                "proxy_head", "proxy_get" -> {
                    val httpMethod = if (mode == "proxy_head") "HEAD" else "GET"
                    if (proxyJson != null) return probeGuarded(proxyJson, t, pingUrl, httpMethod)
                    // Without a proxy config these modes make a direct TLS request. If that gives
                    // null, control falls through to the TCP fallback below.
                    httpsProbe(host, targetPort, targetSni, httpMethod, timeoutMs)?.let { return it }
                }
                "icmp" -> return pingHost(host, t)
                "incy" -> {
                    val incyMs = if (proxyJson != null) probeGuarded(proxyJson, t, pingUrl, "GET")
                                 else httpsProbe(host, targetPort, targetSni, "GET", timeoutMs)
                    // Example: 330 ms becomes 100, 4 ms becomes 1, and 1 ms rounds to 0 and is
                    // raised to 1.
                    if (incyMs != null && incyMs > 0) {
                        // The full request time is scaled down by 3.3.
                        return (incyMs / 3.3).roundToInt().coerceAtLeast(1)
                    }
                    // With a proxy config a failed probe stays failed; no direct TCP fallback.
                    if (proxyJson != null) return null
                }
            }

            // Reached by tcp mode, unknown mode strings, and direct probes without a result.
            tcpConnectLatency(host, targetPort, timeoutMs)?.let { return it }
            return null
        }

    }
}
