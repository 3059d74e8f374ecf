/*
 * Reads and writes rows of the servers table through an SqlDriver, turning each 65-column row into
 * a ServerConfig and back. Read methods return Query objects that run their SQL only when executed
 * and that listen on the "servers" table. Every write method runs one statement and then calls
 * notifyQueries with "servers", so any live query built here re-runs after a change. Four readers
 * share one column list and one index-based mapper, so the SELECT order, the cursor indexes 0..64
 * and the bind order in insertServer must stay aligned. Readers that take parameters are inner
 * Query subclasses that hold their arguments and bind them in execute.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries and transaction support over the driver. Each write method
 * here runs exactly one statement. Callers that need several writes to apply together must wrap
 * them in a transaction themselves.
 */
public class ServersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row, manual and subscription ones alike. In SQLite, NULL sorts before any value
   * in ASC order, so manual rows (subscriptionId NULL) come first, then each subscription's rows
   * grouped together. Within a group, rows are ordered by orderIndex, and createdAt breaks ties.
   * For example, a manual row with orderIndex 5 still precedes a subscription row with orderIndex
   * 0. The mapper reads columns by position, so its indexes must follow the SELECT list exactly.
   */
  public fun getAllServers(): Query<ServerConfig> = Query(-1627177449, arrayOf("servers"), driver,
      "Servers.sq", "getAllServers",
      "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex, servers.originalUrl FROM servers ORDER BY subscriptionId ASC, orderIndex ASC, createdAt ASC"
      ) { cursor ->
    ServerConfig(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      address = cursor.getString(2)!!,
      port = cursor.getLong(3)!!,
      proxyProtocol = cursor.getString(4)!!,
      uuid = cursor.getString(5)!!,
      password = cursor.getString(6),
      method = cursor.getString(7),
      flow = cursor.getString(8),
      encryption = cursor.getString(9)!!,
      alterId = cursor.getLong(10),
      network = cursor.getString(11)!!,
      security = cursor.getString(12)!!,
      sni = cursor.getString(13),
      fingerprint = cursor.getString(14),
      publicKey = cursor.getString(15),
      shortId = cursor.getString(16),
      spiderX = cursor.getString(17),
      path = cursor.getString(18),
      host = cursor.getString(19),
      serviceName = cursor.getString(20),
      authority = cursor.getString(21),
      alpn = cursor.getString(22),
      headerType = cursor.getString(23),
      xhttpMode = cursor.getString(24),
      xhttpExtra = cursor.getString(25),
      kcpSeed = cursor.getString(26),
      quicSecurity = cursor.getString(27),
      quicKey = cursor.getString(28),
      finalmask = cursor.getString(29),
      pinnedPeerCertSha256 = cursor.getString(30),
      verifyPeerCertByName = cursor.getString(31),
      echConfigList = cursor.getString(32),
      mldsa65Verify = cursor.getString(33),
      hy2Obfs = cursor.getString(34),
      hy2ObfsPassword = cursor.getString(35),
      hy2UpMbps = cursor.getLong(36),
      hy2DownMbps = cursor.getLong(37),
      wgAddress = cursor.getString(38),
      wgReserved = cursor.getString(39),
      wgMtu = cursor.getLong(40),
      wgPresharedKey = cursor.getString(41),
      wgAllowedIPs = cursor.getString(42),
      wgPersistentKeepalive = cursor.getLong(43),
      wgDns = cursor.getString(44),
      noises = cursor.getString(45),
      amneziaConfText = cursor.getString(46),
      username = cursor.getString(47),
      sstpSni = cursor.getString(48),
      sstpDns = cursor.getString(49),
      sstpAllowInsecure = cursor.getLong(50)!!,
      sstpCaCert = cursor.getString(51),
      ocGroup = cursor.getString(52),
      ocSni = cursor.getString(53),
      ocAllowInsecure = cursor.getLong(54)!!,
      ocServerCertSha256 = cursor.getString(55),
      isActive = cursor.getLong(56)!!,
      customDescription = cursor.getString(57),
      fullConfigJson = cursor.getString(58),
      subscriptionId = cursor.getString(59),
      latency = cursor.getLong(60),
      lastConnected = cursor.getLong(61),
      createdAt = cursor.getLong(62)!!,
      orderIndex = cursor.getLong(63)!!,
      originalUrl = cursor.getString(64)
    )
  }

  /**
   * The mapper duplicates the one in getAllServers: the column indexes 0..64 must match the SELECT
   * order in ServersBySubscriptionQuery. The !! on required columns throw an NPE if the schema
   * allows NULL there.
   */
  public fun getServersBySubscription(subscriptionId: String?): Query<ServerConfig> =
      ServersBySubscriptionQuery(subscriptionId) { cursor ->
    ServerConfig(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      address = cursor.getString(2)!!,
      port = cursor.getLong(3)!!,
      proxyProtocol = cursor.getString(4)!!,
      uuid = cursor.getString(5)!!,
      password = cursor.getString(6),
      method = cursor.getString(7),
      flow = cursor.getString(8),
      encryption = cursor.getString(9)!!,
      alterId = cursor.getLong(10),
      network = cursor.getString(11)!!,
      security = cursor.getString(12)!!,
      sni = cursor.getString(13),
      fingerprint = cursor.getString(14),
      publicKey = cursor.getString(15),
      shortId = cursor.getString(16),
      spiderX = cursor.getString(17),
      path = cursor.getString(18),
      host = cursor.getString(19),
      serviceName = cursor.getString(20),
      authority = cursor.getString(21),
      alpn = cursor.getString(22),
      headerType = cursor.getString(23),
      xhttpMode = cursor.getString(24),
      xhttpExtra = cursor.getString(25),
      kcpSeed = cursor.getString(26),
      quicSecurity = cursor.getString(27),
      quicKey = cursor.getString(28),
      finalmask = cursor.getString(29),
      pinnedPeerCertSha256 = cursor.getString(30),
      verifyPeerCertByName = cursor.getString(31),
      echConfigList = cursor.getString(32),
      mldsa65Verify = cursor.getString(33),
      hy2Obfs = cursor.getString(34),
      hy2ObfsPassword = cursor.getString(35),
      hy2UpMbps = cursor.getLong(36),
      hy2DownMbps = cursor.getLong(37),
      wgAddress = cursor.getString(38),
      wgReserved = cursor.getString(39),
      wgMtu = cursor.getLong(40),
      wgPresharedKey = cursor.getString(41),
      wgAllowedIPs = cursor.getString(42),
      wgPersistentKeepalive = cursor.getLong(43),
      wgDns = cursor.getString(44),
      noises = cursor.getString(45),
      amneziaConfText = cursor.getString(46),
      username = cursor.getString(47),
      sstpSni = cursor.getString(48),
      sstpDns = cursor.getString(49),
      sstpAllowInsecure = cursor.getLong(50)!!,
      sstpCaCert = cursor.getString(51),
      ocGroup = cursor.getString(52),
      ocSni = cursor.getString(53),
      ocAllowInsecure = cursor.getLong(54)!!,
      ocServerCertSha256 = cursor.getString(55),
      isActive = cursor.getLong(56)!!,
      customDescription = cursor.getString(57),
      fullConfigJson = cursor.getString(58),
      subscriptionId = cursor.getString(59),
      latency = cursor.getLong(60),
      lastConnected = cursor.getLong(61),
      createdAt = cursor.getLong(62)!!,
      orderIndex = cursor.getLong(63)!!,
      originalUrl = cursor.getString(64)
    )
  }

  /**
   * Выборка «ручных» конфигов: только subscriptionId IS NULL,
   * порядок по orderIndex ASC, createdAt ASC.
   */
  public fun getManualServers(): Query<ServerConfig> = Query(-208463742, arrayOf("servers"), driver,
      "Servers.sq", "getManualServers",
      "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex, servers.originalUrl FROM servers WHERE subscriptionId IS NULL ORDER BY orderIndex ASC, createdAt ASC"
      ) { cursor ->
    ServerConfig(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      address = cursor.getString(2)!!,
      port = cursor.getLong(3)!!,
      proxyProtocol = cursor.getString(4)!!,
      uuid = cursor.getString(5)!!,
      password = cursor.getString(6),
      method = cursor.getString(7),
      flow = cursor.getString(8),
      encryption = cursor.getString(9)!!,
      alterId = cursor.getLong(10),
      network = cursor.getString(11)!!,
      security = cursor.getString(12)!!,
      sni = cursor.getString(13),
      fingerprint = cursor.getString(14),
      publicKey = cursor.getString(15),
      shortId = cursor.getString(16),
      spiderX = cursor.getString(17),
      path = cursor.getString(18),
      host = cursor.getString(19),
      serviceName = cursor.getString(20),
      authority = cursor.getString(21),
      alpn = cursor.getString(22),
      headerType = cursor.getString(23),
      xhttpMode = cursor.getString(24),
      xhttpExtra = cursor.getString(25),
      kcpSeed = cursor.getString(26),
      quicSecurity = cursor.getString(27),
      quicKey = cursor.getString(28),
      finalmask = cursor.getString(29),
      pinnedPeerCertSha256 = cursor.getString(30),
      verifyPeerCertByName = cursor.getString(31),
      echConfigList = cursor.getString(32),
      mldsa65Verify = cursor.getString(33),
      hy2Obfs = cursor.getString(34),
      hy2ObfsPassword = cursor.getString(35),
      hy2UpMbps = cursor.getLong(36),
      hy2DownMbps = cursor.getLong(37),
      wgAddress = cursor.getString(38),
      wgReserved = cursor.getString(39),
      wgMtu = cursor.getLong(40),
      wgPresharedKey = cursor.getString(41),
      wgAllowedIPs = cursor.getString(42),
      wgPersistentKeepalive = cursor.getLong(43),
      wgDns = cursor.getString(44),
      noises = cursor.getString(45),
      amneziaConfText = cursor.getString(46),
      username = cursor.getString(47),
      sstpSni = cursor.getString(48),
      sstpDns = cursor.getString(49),
      sstpAllowInsecure = cursor.getLong(50)!!,
      sstpCaCert = cursor.getString(51),
      ocGroup = cursor.getString(52),
      ocSni = cursor.getString(53),
      ocAllowInsecure = cursor.getLong(54)!!,
      ocServerCertSha256 = cursor.getString(55),
      isActive = cursor.getLong(56)!!,
      customDescription = cursor.getString(57),
      fullConfigJson = cursor.getString(58),
      subscriptionId = cursor.getString(59),
      latency = cursor.getLong(60),
      lastConnected = cursor.getLong(61),
      createdAt = cursor.getLong(62)!!,
      orderIndex = cursor.getLong(63)!!,
      originalUrl = cursor.getString(64)
    )
  }

  /**
   * Builds a ServerByIdQuery with the same positional mapper as the other readers. The result is
   * empty when no row has that id. The query stays subscribed to "servers" like the others.
   */
  public fun getServerById(id: String): Query<ServerConfig> = ServerByIdQuery(id) { cursor ->
    ServerConfig(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      address = cursor.getString(2)!!,
      port = cursor.getLong(3)!!,
      proxyProtocol = cursor.getString(4)!!,
      uuid = cursor.getString(5)!!,
      password = cursor.getString(6),
      method = cursor.getString(7),
      flow = cursor.getString(8),
      encryption = cursor.getString(9)!!,
      alterId = cursor.getLong(10),
      network = cursor.getString(11)!!,
      security = cursor.getString(12)!!,
      sni = cursor.getString(13),
      fingerprint = cursor.getString(14),
      publicKey = cursor.getString(15),
      shortId = cursor.getString(16),
      spiderX = cursor.getString(17),
      path = cursor.getString(18),
      host = cursor.getString(19),
      serviceName = cursor.getString(20),
      authority = cursor.getString(21),
      alpn = cursor.getString(22),
      headerType = cursor.getString(23),
      xhttpMode = cursor.getString(24),
      xhttpExtra = cursor.getString(25),
      kcpSeed = cursor.getString(26),
      quicSecurity = cursor.getString(27),
      quicKey = cursor.getString(28),
      finalmask = cursor.getString(29),
      pinnedPeerCertSha256 = cursor.getString(30),
      verifyPeerCertByName = cursor.getString(31),
      echConfigList = cursor.getString(32),
      mldsa65Verify = cursor.getString(33),
      hy2Obfs = cursor.getString(34),
      hy2ObfsPassword = cursor.getString(35),
      hy2UpMbps = cursor.getLong(36),
      hy2DownMbps = cursor.getLong(37),
      wgAddress = cursor.getString(38),
      wgReserved = cursor.getString(39),
      wgMtu = cursor.getLong(40),
      wgPresharedKey = cursor.getString(41),
      wgAllowedIPs = cursor.getString(42),
      wgPersistentKeepalive = cursor.getLong(43),
      wgDns = cursor.getString(44),
      noises = cursor.getString(45),
      amneziaConfText = cursor.getString(46),
      username = cursor.getString(47),
      sstpSni = cursor.getString(48),
      sstpDns = cursor.getString(49),
      sstpAllowInsecure = cursor.getLong(50)!!,
      sstpCaCert = cursor.getString(51),
      ocGroup = cursor.getString(52),
      ocSni = cursor.getString(53),
      ocAllowInsecure = cursor.getLong(54)!!,
      ocServerCertSha256 = cursor.getString(55),
      isActive = cursor.getLong(56)!!,
      customDescription = cursor.getString(57),
      fullConfigJson = cursor.getString(58),
      subscriptionId = cursor.getString(59),
      latency = cursor.getLong(60),
      lastConnected = cursor.getLong(61),
      createdAt = cursor.getLong(62)!!,
      orderIndex = cursor.getLong(63)!!,
      originalUrl = cursor.getString(64)
    )
  }

  /**
   * Сколько «ручных» конфигов считаются мёртвыми (latency < 0).
   */
  public fun countDeadManualServers(): Query<Long> = Query(-2060358043, arrayOf("servers"), driver,
      "Servers.sq", "countDeadManualServers",
      "SELECT COUNT(*) FROM servers WHERE subscriptionId IS NULL AND latency IS NOT NULL AND latency < 0"
      ) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Есть ли уже конфиг с такими же ключевыми полями
   * (адрес+порт+протокол+uuid+password+method). password/method сравниваются
   * через IS, так что NULL совпадает с NULL.
   */
  public fun existsByCredentials(
    address: String,
    port: Long,
    proxyProtocol: String,
    uuid: String,
    password: String?,
    method: String?,
  ): Query<Boolean> = ExistsByCredentialsQuery(address, port, proxyProtocol, uuid, password, method)
      { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Takes the full record and binds every column, so a caller changing one field must pass the
   * complete ServerConfig, usually one read back first. Otherwise the other columns are
   * overwritten with whatever the passed object holds.
   */
  public fun insertServer(config: ServerConfig) {
    // INSERT OR REPLACE: if a row with the same key already exists, it is deleted and written anew
    // with all 65 columns. Fields missing from config do not survive; they become null or the
    // passed value. The statement also serves as an update of the whole record.
    driver.execute(-104258646,
        "INSERT OR REPLACE INTO servers (id, name, address, port, proxyProtocol, uuid, password, method, flow, encryption, alterId, network, security, sni, fingerprint, publicKey, shortId, spiderX, path, host, serviceName, authority, alpn, headerType, xhttpMode, xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask, pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs, hy2ObfsPassword, hy2UpMbps, hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey, wgAllowedIPs, wgPersistentKeepalive, wgDns, noises, amneziaConfText, username, sstpSni, sstpDns, sstpAllowInsecure, sstpCaCert, ocGroup, ocSni, ocAllowInsecure, ocServerCertSha256, isActive, customDescription, fullConfigJson, subscriptionId, latency, lastConnected, createdAt, orderIndex, originalUrl) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        65) {
      // The bind order must match the column list in the INSERT one to one, indexes 0..64. An
      // extra or shifted column would put a value into someone else's field without any error,
      // since most types are the same (String or Long).
      bindString(0, config.id)
      bindString(1, config.name)
      bindString(2, config.address)
      // port is bound as an integer, and existsByCredentials compares it with the same Long type.
      // A port stored here is therefore matched exactly by that check.
      bindLong(3, config.port)
      bindString(4, config.proxyProtocol)
      bindString(5, config.uuid)
      // bindString with a null value stores SQL NULL. existsByCredentials compares password and
      // method with IS, so NULL values written here still count as a credential match.
      bindString(6, config.password)
      bindString(7, config.method)
      bindString(8, config.flow)
      // The readers apply !! to columns 0-5, 9, 11 and 12. A NULL stored in any of them makes
      // every later read of this row throw.
      bindString(9, config.encryption)
      bindLong(10, config.alterId)
      bindString(11, config.network)
      bindString(12, config.security)
      bindString(13, config.sni)
      bindString(14, config.fingerprint)
      bindString(15, config.publicKey)
      bindString(16, config.shortId)
      bindString(17, config.spiderX)
      bindString(18, config.path)
      bindString(19, config.host)
      bindString(20, config.serviceName)
      bindString(21, config.authority)
      bindString(22, config.alpn)
      bindString(23, config.headerType)
      bindString(24, config.xhttpMode)
      bindString(25, config.xhttpExtra)
      bindString(26, config.kcpSeed)
      bindString(27, config.quicSecurity)
      bindString(28, config.quicKey)
      bindString(29, config.finalmask)
      bindString(30, config.pinnedPeerCertSha256)
      bindString(31, config.verifyPeerCertByName)
      bindString(32, config.echConfigList)
      bindString(33, config.mldsa65Verify)
      bindString(34, config.hy2Obfs)
      bindString(35, config.hy2ObfsPassword)
      bindLong(36, config.hy2UpMbps)
      bindLong(37, config.hy2DownMbps)
      bindString(38, config.wgAddress)
      bindString(39, config.wgReserved)
      bindLong(40, config.wgMtu)
      bindString(41, config.wgPresharedKey)
      bindString(42, config.wgAllowedIPs)
      bindLong(43, config.wgPersistentKeepalive)
      bindString(44, config.wgDns)
      bindString(45, config.noises)
      bindString(46, config.amneziaConfText)
      bindString(47, config.username)
      bindString(48, config.sstpSni)
      bindString(49, config.sstpDns)
      // The readers apply !! to columns 50, 54, 56, 62 and 63. These Long columns must hold a
      // value for the row to load.
      bindLong(50, config.sstpAllowInsecure)
      bindString(51, config.sstpCaCert)
      bindString(52, config.ocGroup)
      bindString(53, config.ocSni)
      bindLong(54, config.ocAllowInsecure)
      bindString(55, config.ocServerCertSha256)
      bindLong(56, config.isActive)
      bindString(57, config.customDescription)
      bindString(58, config.fullConfigJson)
      bindString(59, config.subscriptionId)
      // latency below zero is what countDeadManualServers and deleteDeadManualServers treat as
      // dead. An insert with a negative latency and a null subscriptionId therefore creates a row
      // that is already counted and removable as dead.
      bindLong(60, config.latency)
      bindLong(61, config.lastConnected)
      // createdAt is the last ordering key in getAllServers and getManualServers. Two rows sharing
      // subscriptionId and orderIndex are listed by this value.
      bindLong(62, config.createdAt)
      // orderIndex orders rows in all three list readers. Rows with equal orderIndex in
      // getServersBySubscription have no defined relative order, because that query sorts on
      // orderIndex alone.
      bindLong(63, config.orderIndex)
      bindString(64, config.originalUrl)
    }
    // Emitting "servers" wakes every Query registered on that table, including the three
    // parameterized ones, whose addListener uses the same name. The notification comes after the
    // statement, so listeners re-run against the new data.
    notifyQueries(-104258646) { emit ->
      emit("servers")
    }
  }

  /**
   * A null latency clears the value and takes the row out of the dead set, since both dead checks
   * require latency IS NOT NULL. For example, updateLatency(-1, id) on a manual row raises
   * countDeadManualServers by one. An unknown id changes no row, but listeners are still notified.
   */
  public fun updateLatency(latency: Long?, id: String) {
    driver.execute(-1952219801, """UPDATE servers SET latency = ? WHERE id = ?""", 2) {
          bindLong(0, latency)
          bindString(1, id)
        }
    notifyQueries(-1952219801) { emit ->
      emit("servers")
    }
  }

  /**
   * Passing null clears the timestamp. The update only touches lastConnected, unlike insertServer,
   * which rewrites the whole row.
   */
  public fun updateLastConnected(lastConnected: Long?, id: String) {
    driver.execute(-419789124, """UPDATE servers SET lastConnected = ? WHERE id = ?""", 2) {
          bindLong(0, lastConnected)
          bindString(1, id)
        }
    notifyQueries(-419789124) { emit ->
      emit("servers")
    }
  }

  /**
   * Deleting an id that is not present is a no-op for the table, though notifyQueries still fires.
   */
  public fun deleteServer(id: String) {
    driver.execute(2086095630, """DELETE FROM servers WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2086095630) { emit ->
      emit("servers")
    }
  }

  /**
   * With a null subscriptionId this removes all manual rows. With a value it removes only that
   * subscription's rows.
   */
  public fun deleteServersBySubscription(subscriptionId: String?) {
    // The SQL text differs by argument: "IS ?" for null, because "= NULL" is never true in SQL and
    // would delete nothing. A null identifier is passed since one identifier cannot stand for two
    // different statement texts.
    driver.execute(null,
        "DELETE FROM servers WHERE subscriptionId ${ if (subscriptionId == null) "IS" else "=" } ?", 1) {
          // The same single placeholder is bound in both forms. For null it receives SQL NULL,
          // which IS then matches.
          bindString(0, subscriptionId)
        }
    notifyQueries(807023051) { emit ->
      emit("servers")
    }
  }

  /**
   * Удаляет конфиги по набору id.
   */
  public fun deleteServersByIds(ids: Collection<String>) {
    // createArguments yields one placeholder per id inside parentheses. For example, three ids
    // give "(?, ?, ?)", so the placeholder count always equals ids.size.
    val idsIndexes = createArguments(count = ids.size)
    // The statement text grows with the collection size, so no fixed identifier is passed. The
    // driver gets the matching parameter count.
    driver.execute(null, "DELETE FROM servers WHERE id IN $idsIndexes", ids.size) {
          // Ids are bound in the collection's iteration order starting at index 0, since no other
          // parameter precedes the IN list. A duplicate id just matches the same row twice.
          ids.forEachIndexed { index, id ->
            bindString(index + 0, id)
          }
        }
    // The notification is emitted whatever the size of ids, so listeners re-run even when nothing
    // was deleted.
    notifyQueries(341615178) { emit ->
      emit("servers")
    }
  }

  /**
   * Удаляет «ручные» конфиги, уже известные как мёртвые (latency < 0),
   * одним SQL-запросом.
   */
  public fun deleteDeadManualServers() {
    // The statement has no parameters, so the count is 0 and no binder block is given. Its WHERE
    // clause is the same as the one in countDeadManualServers, so the rows removed are exactly the
    // rows that method counts.
    driver.execute(1025837421,
        """DELETE FROM servers WHERE subscriptionId IS NULL AND latency IS NOT NULL AND latency < 0""", 0)
    notifyQueries(1025837421) { emit ->
      emit("servers")
    }
  }

  /**
   * Removes subscription and manual rows alike. Subscription-scoped removal goes through
   * deleteServersBySubscription instead.
   */
  public fun deleteAllServers() {
    driver.execute(-1302161912, """DELETE FROM servers""", 0)
    notifyQueries(-1302161912) { emit ->
      emit("servers")
    }
  }

  /**
   * Only the name column changes. Any other field edited in a ServerConfig needs insertServer to
   * be stored.
   */
  public fun updateName(name: String, id: String) {
    driver.execute(-1971368091, """UPDATE servers SET name = ? WHERE id = ?""", 2) {
          bindString(0, name)
          bindString(1, id)
        }
    notifyQueries(-1971368091) { emit ->
      emit("servers")
    }
  }

  /**
   * Holds subscriptionId so execute can pick the "IS" or "=" form of the WHERE clause each time it
   * runs. It reports changes on the same "servers" table the write methods notify, so it re-runs
   * after any write to the table.
   */
  private inner class ServersBySubscriptionQuery<out T : Any>(
    public val subscriptionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the whole table rather than on rows of this subscription. Writes to any
     * subscription or to manual rows also make this query re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    /**
     * Must use the same table name as addListener so the listener is actually removed.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * A null identifier is passed because the SQL text varies with subscriptionId being null.
     * Unlike getAllServers, it orders only by orderIndex.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex, servers.originalUrl FROM servers WHERE subscriptionId ${ if (subscriptionId == null) "IS" else "=" } ? ORDER BY orderIndex ASC",
        mapper, 1) {
          // For a null subscriptionId this binds SQL NULL against "IS ?", selecting manual rows.
          // Results then match getManualServers except for the createdAt tie-break.
          bindString(0, subscriptionId)
        }

    /**
     * This label names the query in logs and debugging output. It does not affect execution.
     */
    override fun toString(): String = "Servers.sq:getServersBySubscription"
  }

  /**
   * Holds the id to bind when the query executes. The SQL text is fixed, so it can reuse one
   * statement identifier.
   */
  private inner class ServerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so any write re-runs this lookup, not only writes to this id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    /**
     * Mirrors addListener with the same table name.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * Filters with "id = ?" and no ORDER BY. The mapper in getServerById turns each matching row
     * into a ServerConfig.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1761080093,
        """SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex, servers.originalUrl FROM servers WHERE id = ?""",
        mapper, 1) {
      // The non-null id is bound as the only parameter.
      bindString(0, id)
    }

      /**
       * This label names the query in logs and debugging output.
       */
      override fun toString(): String = "Servers.sq:getServerById"
  }

  /**
   * Keeps the six credential values and binds them in placeholder order when run. The result is a
   * single Boolean read by existsByCredentials's mapper.
   */
  private inner class ExistsByCredentialsQuery<out T : Any>(
    public val address: String,
    public val port: Long,
    public val proxyProtocol: String,
    public val uuid: String,
    public val password: String?,
    public val method: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on "servers", so an insert or delete of a matching row flips a live existence
     * check.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    /**
     * Uses the same table name as addListener.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * trimMargin removes the leading "|" margins before the text reaches the driver. COUNT(*) > 0
     * always returns exactly one row holding 0 or 1, even on an empty table, which is why
     * cursor.getBoolean(0)!! has a value to read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-304882917, """
    |SELECT COUNT(*) > 0 FROM servers
    |WHERE address = ? AND port = ? AND proxyProtocol = ? AND uuid = ?
    |  AND password IS ? AND method IS ?
    """.trimMargin(), mapper, 6) {
      // The first four parameters use "=", which is enough because their Kotlin types are
      // non-null. The bind indexes 0-3 follow the placeholders left to right.
      bindString(0, address)
      bindLong(1, port)
      bindString(2, proxyProtocol)
      bindString(3, uuid)
      // Indexes 4 and 5 sit against "IS ?". A null password or method therefore matches only rows
      // storing NULL, and a value matches only that same value.
      bindString(4, password)
      bindString(5, method)
    }

    /**
     * This label names the query in logs and debugging output.
     */
    override fun toString(): String = "Servers.sq:existsByCredentials"
  }
}
