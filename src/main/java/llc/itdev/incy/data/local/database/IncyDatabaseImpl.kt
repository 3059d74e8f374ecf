/*
 * Implements IncyDatabase on top of a SQLDelight driver. One driver instance is shared by the
 * transaction support and both query objects. The nested schema object builds the servers and
 * subscriptions tables and three indexes on servers. Those tables must exist before either query
 * object runs statements against them, which normally happens through IncyDatabaseSchema.create on
 * a fresh database.
 */
package llc.itdev.incy.data.local.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import kotlin.Unit

import llc.itdev.incy.ServersQueries
import llc.itdev.incy.SubscriptionQueries
import llc.itdev.incy.data.local.IncyDatabase

/**
 * Extends TransacterImpl with the same driver that is passed to both query objects, so a
 * transaction opened on this instance also covers the statements those objects run.
 */
internal class IncyDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), IncyDatabase {
  /**
   * Created eagerly at construction and bound to the same driver as the transacter.
   */
  public override val serversQueries: ServersQueries = ServersQueries(driver)

  /**
   * Also created at construction on the shared driver, so both query sets see one connection
   * state.
   */
  public override val subscriptionsQueries: SubscriptionQueries = SubscriptionQueries(driver)

  /**
   * Describes schema version 1. The create method builds the schema on an empty database, and
   * migrate is the step a driver calls when an existing database reports a lower stored version.
   */
  public object IncyDatabaseSchema : SqlSchema<QueryResult.Value<Unit>> {
    // A driver compares this value with the version stored in the database file, and a lower
    // stored value leads it to call migrate instead of create.
    public override val version: Long
      get() = 1

    // Runs five DDL statements in order: both tables first, then the indexes, because each CREATE
    // INDEX names a table that must already exist. The statements use plain CREATE rather than IF
    // NOT EXISTS, so calling this on a database that already holds these tables fails.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each server row is keyed by a text id. Besides the id, only name, address, port,
      // proxyProtocol, uuid, encryption, network, security and createdAt are NOT NULL with no
      // default, so inserts must supply them. isActive, orderIndex and both AllowInsecure flags
      // fall back to 0. The subscriptionId column links to subscriptions by value only, with no
      // foreign key, so removing a subscription leaves its servers in place unless they are
      // deleted separately.
      driver.execute(
          identifier = null,
          sql =
              """
              |CREATE TABLE servers (
              |    id TEXT NOT NULL PRIMARY KEY,
              |    name TEXT NOT NULL,
              |    address TEXT NOT NULL,
              |    port INTEGER NOT NULL,
              |    proxyProtocol TEXT NOT NULL,
              |    uuid TEXT NOT NULL,
              |    password TEXT,
              |    method TEXT,
              |    flow TEXT,
              |    encryption TEXT NOT NULL,
              |    alterId INTEGER,
              |    network TEXT NOT NULL,
              |    security TEXT NOT NULL,
              |    sni TEXT,
              |    fingerprint TEXT,
              |    publicKey TEXT,
              |    shortId TEXT,
              |    spiderX TEXT,
              |    path TEXT,
              |    host TEXT,
              |    serviceName TEXT,
              |    authority TEXT,
              |    alpn TEXT,
              |    headerType TEXT,
              |    xhttpMode TEXT,
              |    xhttpExtra TEXT,
              |    kcpSeed TEXT,
              |    quicSecurity TEXT,
              |    quicKey TEXT,
              |    finalmask TEXT,
              |    pinnedPeerCertSha256 TEXT,
              |    verifyPeerCertByName TEXT,
              |    echConfigList TEXT,
              |    mldsa65Verify TEXT,
              |    hy2Obfs TEXT,
              |    hy2ObfsPassword TEXT,
              |    hy2UpMbps INTEGER,
              |    hy2DownMbps INTEGER,
              |    wgAddress TEXT,
              |    wgReserved TEXT,
              |    wgMtu INTEGER,
              |    wgPresharedKey TEXT,
              |    wgAllowedIPs TEXT,
              |    wgPersistentKeepalive INTEGER,
              |    wgDns TEXT,
              |    noises TEXT,
              |    amneziaConfText TEXT,
              |    username TEXT,
              |    sstpSni TEXT,
              |    sstpDns TEXT,
              |    sstpAllowInsecure INTEGER NOT NULL DEFAULT 0,
              |    sstpCaCert TEXT,
              |    ocGroup TEXT,
              |    ocSni TEXT,
              |    ocAllowInsecure INTEGER NOT NULL DEFAULT 0,
              |    ocServerCertSha256 TEXT,
              |    isActive INTEGER NOT NULL DEFAULT 0,
              |    customDescription TEXT,
              |    fullConfigJson TEXT,
              |    subscriptionId TEXT,
              |    latency INTEGER,
              |    lastConnected INTEGER,
              |    createdAt INTEGER NOT NULL,
              |    orderIndex INTEGER NOT NULL DEFAULT 0,
              |    originalUrl TEXT
              |)
              """.trimMargin(),
          parameters = 0,
      )
      // The lines starting with -- inside this text are SQL comments that SQLite skips, and
      // trimMargin only strips the leading | margin. Unlike the other flags, isEnabled defaults to
      // 1, so a row inserted without it is enabled. fallbackHostsCsv defaults to an empty string,
      // so it is never NULL. showOnHome and keepExpanded stay nullable, which lets NULL mean
      // something different from 0.
      driver.execute(
          identifier = null,
          sql =
              """
              |CREATE TABLE subscriptions (
              |    id TEXT NOT NULL PRIMARY KEY,
              |    name TEXT NOT NULL,
              |    customName TEXT,
              |    profileName TEXT,
              |    routingProfileName TEXT,
              |    url TEXT NOT NULL,
              |    hwid TEXT,
              |    isEnabled INTEGER NOT NULL DEFAULT 1,
              |    lastUpdated INTEGER,
              |    updateInterval INTEGER,
              |    serversCount INTEGER NOT NULL DEFAULT 0,
              |    supportURL TEXT,
              |    webPageURL TEXT,
              |    announceURL TEXT,
              |    announce TEXT,
              |    userInfoUpload INTEGER,
              |    userInfoDownload INTEGER,
              |    userInfoTotal INTEGER,
              |    userInfoExpire INTEGER,
              |    createdAt INTEGER NOT NULL,
              |    orderIndex INTEGER NOT NULL DEFAULT 0,
              |    -- null = show (default), 0 = hidden from Home tab
              |    showOnHome INTEGER,
              |    keepExpanded INTEGER,
              |    -- 1 if the subscription was imported via an incy://crypt1/<payload>
              |    -- deep link; gates the Share/Copy "preserve origin" behaviour so the
              |    -- share output matches the wire format used at import time.
              |    importedViaCrypt1 INTEGER NOT NULL DEFAULT 0,
              |    -- Резервные хосты от провайдера (CSV). Перебираются клиентом, если
              |    -- основной домен подписки не ответил при обновлении (host-swap).
              |    fallbackHostsCsv TEXT NOT NULL DEFAULT '',
              |    -- Рекомендованный провайдером DNS туннеля для ЭТОЙ подписки: список
              |    -- адресов через запятую либо DoH-ссылка. Пер-подписочный, потому что с
              |    -- двумя провайдерами один общий DNS сломал бы подключение ко второму.
              |    -- Seeded, не enforced: после правки пользователем провайдер перестаёт
              |    -- перезаписывать (флаг tunnelDnsOverride_<id>).
              |    tunnelDns TEXT,
              |    -- Рекомендованный провайдером MTU TUN-интерфейса для ЭТОЙ подписки.
              |    -- NULL = провайдер ничего не прислал, решает пользователь/«Авто».
              |    -- Seeded, не enforced: флаг tunnelMtuOverride_<id>.
              |    tunnelMtu INTEGER,
              |    -- Provider opt-out для Share/Copy/QR (hide-url header / #hide-url body).
              |    hideUrl INTEGER NOT NULL DEFAULT 0,
              |    -- Provider opt-out для кнопки «Проверить» (проверка соединения на Home).
              |    hideCheck INTEGER NOT NULL DEFAULT 0,
              |    -- Баннер провайдера через subscription-заголовки (banner-*). Раньше
              |    -- поля были runtime-only и терялись на round-trip через БД — баннер по
              |    -- хедерам не отображался. Теперь персистятся (nullable, баннер опционален).
              |    bannerText TEXT,
              |    bannerButtonText TEXT,
              |    bannerButtonUrl TEXT,
              |    expiryBannerText TEXT,
              |    expiryBannerButtonText TEXT,
              |    expiryBannerButtonUrl TEXT,
              |    expiryBannerBgColor TEXT,
              |    expiryBannerButtonColor TEXT,
              |    expiryBannerTextColor TEXT,
              |    expiryBannerButtonTextColor TEXT,
              |    bannerBgColor TEXT,
              |    bannerButtonColor TEXT,
              |    -- Local interval in milliseconds. NULL follows the provider or the app default.
              |    updateIntervalOverride INTEGER
              |)
              """.trimMargin(),
          parameters = 0,
      )
      // Lets queries that select or delete all servers of one subscription avoid scanning the
      // whole table.
      driver.execute(
          identifier = null,
              sql = """
              |CREATE INDEX index_servers_subscriptionId ON servers(subscriptionId)
              """.trimMargin(),
          parameters = 0,
      )
      // This composite index serves filters on address alone or on address and port together. It
      // does not serve filters on port alone, because SQLite can only use an index starting from
      // its leftmost column.
      driver.execute(
          identifier = null,
              sql = """
              |CREATE INDEX index_servers_address_port ON servers(address, port)
              """.trimMargin(),
          parameters = 0,
      )
      // Supports reading servers ordered by orderIndex without sorting every row.
      driver.execute(
          identifier = null,
              sql = """
              |CREATE INDEX index_servers_orderIndex ON servers(orderIndex)
              """.trimMargin(),
          parameters = 0,
      )
      // QueryResult.Unit is an immediate Value, which matches the synchronous result type this
      // schema declares.
      return QueryResult.Unit
    }

    // With the version fixed at 1 there is no earlier schema to step from. This method executes no
    // statements, invokes none of the AfterVersion callbacks, and returns QueryResult.Unit.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
