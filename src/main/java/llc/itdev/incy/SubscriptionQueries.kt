/*
 * Reads and writes the Subscriptions table through the SqlDriver kept by TransacterImpl. Each read
 * returns a Query whose mapper turns cursor columns 0 to 41 into the caller's type, with overloads
 * that build Subscription2; the by-id reads use the private inner query classes, the others the
 * library Query constructor. Each write runs one statement with positional binds, then emits
 * "Subscriptions" through notifyQueries, the table every read registers on, so live queries
 * re-run. SQL text, bind indices and cursor indices are all positional and must change together.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver goes to TransacterImpl, and every statement below reaches it through the inherited
 * driver property; this class keeps no other state.
 */
internal class SubscriptionQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Lists every row sorted by orderIndex, with createdAt breaking ties: rows (orderIndex 1,
     * createdAt 50), (0, 90) and (1, 20) come back as (0, 90), (1, 20), (1, 50). The Query is tied
     * to the Subscriptions table, so its listeners are told after any write in this class. Columns
     * read with !! are the non-null ones; a NULL in any of them throws while that row is mapped.
     */
    internal fun <T : Any> selectAll(mapper: (
        id: String,
        name: String,
        customName: String?,
        profileName: String?,
        routingProfileName: String?,
        url: String,
        hwid: String?,
        isEnabled: Long,
        lastUpdated: Long?,
        updateInterval: Long?,
        serversCount: Long,
        supportURL: String?,
        webPageURL: String?,
        announceURL: String?,
        announce: String?,
        userInfoUpload: Long?,
        userInfoDownload: Long?,
        userInfoTotal: Long?,
        userInfoExpire: Long?,
        createdAt: Long,
        orderIndex: Long,
        showOnHome: Long?,
        keepExpanded: Long?,
        importedViaCrypt1: Long,
        fallbackHostsCsv: String,
        tunnelDns: String?,
        tunnelMtu: Long?,
        hideUrl: Long,
        hideCheck: Long,
        bannerText: String?,
        bannerButtonText: String?,
        bannerButtonUrl: String?,
        expiryBannerText: String?,
        expiryBannerButtonText: String?,
        expiryBannerButtonUrl: String?,
        expiryBannerBgColor: String?,
        expiryBannerButtonColor: String?,
        expiryBannerTextColor: String?,
        expiryBannerButtonTextColor: String?,
        bannerBgColor: String?,
        bannerButtonColor: String?,
        updateIntervalOverride: Long?,
    ) -> T): Query<T> = Query(-305_174_388, arrayOf("Subscriptions"), driver, "Subscriptions.sq",
            "selectAll", "SELECT id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride FROM Subscriptions ORDER BY orderIndex ASC, createdAt ASC") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getLong(7)!!,
        cursor.getLong(8),
        cursor.getLong(9),
        cursor.getLong(10)!!,
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getLong(15),
        cursor.getLong(16),
        cursor.getLong(17),
        cursor.getLong(18),
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getLong(21),
        cursor.getLong(22),
        cursor.getLong(23)!!,
        cursor.getString(24)!!,
        cursor.getString(25),
        cursor.getLong(26),
        cursor.getLong(27)!!,
        cursor.getLong(28)!!,
        cursor.getString(29),
        cursor.getString(30),
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getString(39),
        cursor.getString(40),
        cursor.getLong(41)
      )
    }

    /**
     * Uses the Subscription2 constructor as the mapper, passing the 42 values in column order. The
     * lambda parameters bind by position, not by name, so reordering them compiles silently
     * whenever the swapped types agree.
     */
    internal fun selectAll(): Query<Subscription2> = selectAll() { id, name, customName,
        profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval,
        serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
        userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
        keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck,
        bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText,
        expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor,
        expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride ->
      Subscription2(
        id,
        name,
        customName,
        profileName,
        routingProfileName,
        url,
        hwid,
        isEnabled,
        lastUpdated,
        updateInterval,
        serversCount,
        supportURL,
        webPageURL,
        announceURL,
        announce,
        userInfoUpload,
        userInfoDownload,
        userInfoTotal,
        userInfoExpire,
        createdAt,
        orderIndex,
        showOnHome,
        keepExpanded,
        importedViaCrypt1,
        fallbackHostsCsv,
        tunnelDns,
        tunnelMtu,
        hideUrl,
        hideCheck,
        bannerText,
        bannerButtonText,
        bannerButtonUrl,
        expiryBannerText,
        expiryBannerButtonText,
        expiryBannerButtonUrl,
        expiryBannerBgColor,
        expiryBannerButtonColor,
        expiryBannerTextColor,
        expiryBannerButtonTextColor,
        bannerBgColor,
        bannerButtonColor,
        updateIntervalOverride
      )
    }

    /**
     * Same columns and mapping as selectAll, but limited to one id through SelectByIdQuery, whose
     * SQL ends in LIMIT 1: the result has at most one row, and none when the id is absent. The id
     * is fixed when the Query is built, and every execution binds that same value.
     */
    internal fun <T : Any> selectById(id: String, mapper: (
        id: String,
        name: String,
        customName: String?,
        profileName: String?,
        routingProfileName: String?,
        url: String,
        hwid: String?,
        isEnabled: Long,
        lastUpdated: Long?,
        updateInterval: Long?,
        serversCount: Long,
        supportURL: String?,
        webPageURL: String?,
        announceURL: String?,
        announce: String?,
        userInfoUpload: Long?,
        userInfoDownload: Long?,
        userInfoTotal: Long?,
        userInfoExpire: Long?,
        createdAt: Long,
        orderIndex: Long,
        showOnHome: Long?,
        keepExpanded: Long?,
        importedViaCrypt1: Long,
        fallbackHostsCsv: String,
        tunnelDns: String?,
        tunnelMtu: Long?,
        hideUrl: Long,
        hideCheck: Long,
        bannerText: String?,
        bannerButtonText: String?,
        bannerButtonUrl: String?,
        expiryBannerText: String?,
        expiryBannerButtonText: String?,
        expiryBannerButtonUrl: String?,
        expiryBannerBgColor: String?,
        expiryBannerButtonColor: String?,
        expiryBannerTextColor: String?,
        expiryBannerButtonTextColor: String?,
        bannerBgColor: String?,
        bannerButtonColor: String?,
        updateIntervalOverride: Long?,
    ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getLong(7)!!,
        cursor.getLong(8),
        cursor.getLong(9),
        cursor.getLong(10)!!,
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getLong(15),
        cursor.getLong(16),
        cursor.getLong(17),
        cursor.getLong(18),
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getLong(21),
        cursor.getLong(22),
        cursor.getLong(23)!!,
        cursor.getString(24)!!,
        cursor.getString(25),
        cursor.getLong(26),
        cursor.getLong(27)!!,
        cursor.getLong(28)!!,
        cursor.getString(29),
        cursor.getString(30),
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getString(39),
        cursor.getString(40),
        cursor.getLong(41)
      )
    }

    /**
     * The lambda's first parameter is named id_ so it does not shadow the id argument; both hold
     * the same value, since the row was chosen by WHERE id = ?.
     */
    internal fun selectById(id: String): Query<Subscription2> = selectById(id) { id_, name,
        customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated,
        updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
        userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
        keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck,
        bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText,
        expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor,
        expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride ->
      Subscription2(
        id_,
        name,
        customName,
        profileName,
        routingProfileName,
        url,
        hwid,
        isEnabled,
        lastUpdated,
        updateInterval,
        serversCount,
        supportURL,
        webPageURL,
        announceURL,
        announce,
        userInfoUpload,
        userInfoDownload,
        userInfoTotal,
        userInfoExpire,
        createdAt,
        orderIndex,
        showOnHome,
        keepExpanded,
        importedViaCrypt1,
        fallbackHostsCsv,
        tunnelDns,
        tunnelMtu,
        hideUrl,
        hideCheck,
        bannerText,
        bannerButtonText,
        bannerButtonUrl,
        expiryBannerText,
        expiryBannerButtonText,
        expiryBannerButtonUrl,
        expiryBannerBgColor,
        expiryBannerButtonColor,
        expiryBannerTextColor,
        expiryBannerButtonTextColor,
        bannerBgColor,
        bannerButtonColor,
        updateIntervalOverride
      )
    }

    /**
     * Same SQL, ordering and Subscription2 mapping as selectAll(); only the statement identifier
     * and the reported label differ, so a change to the column list has to be made in both.
     */
    internal fun observeAll(): Query<Subscription2> {
      // The mapper is passed as the only argument, so the call resolves to the generic overload
      // below rather than to this one.
      return observeAll({ id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride ->
      Subscription2(
        id,
        name,
        customName,
        profileName,
        routingProfileName,
        url,
        hwid,
        isEnabled,
        lastUpdated,
        updateInterval,
        serversCount,
        supportURL,
        webPageURL,
        announceURL,
        announce,
        userInfoUpload,
        userInfoDownload,
        userInfoTotal,
        userInfoExpire,
        createdAt,
        orderIndex,
        showOnHome,
        keepExpanded,
        importedViaCrypt1,
        fallbackHostsCsv,
        tunnelDns,
        tunnelMtu,
        hideUrl,
        hideCheck,
        bannerText,
        bannerButtonText,
        bannerButtonUrl,
        expiryBannerText,
        expiryBannerButtonText,
        expiryBannerButtonUrl,
        expiryBannerBgColor,
        expiryBannerButtonColor,
        expiryBannerTextColor,
        expiryBannerButtonTextColor,
        bannerBgColor,
        bannerButtonColor,
        updateIntervalOverride
      )
    })

    }

    /**
     * Runs the SELECT of selectAll under its own identifier. Every statement in this class uses a
     * distinct identifier, and each write passes its own again to notifyQueries. Because the Query
     * is tied to the Subscriptions table, it re-runs after any write here, which makes this pair
     * the live counterpart of selectAll.
     */
    internal fun <T : Any> observeAll(mapper: (
        id: String,
        name: String,
        customName: String?,
        profileName: String?,
        routingProfileName: String?,
        url: String,
        hwid: String?,
        isEnabled: Long,
        lastUpdated: Long?,
        updateInterval: Long?,
        serversCount: Long,
        supportURL: String?,
        webPageURL: String?,
        announceURL: String?,
        announce: String?,
        userInfoUpload: Long?,
        userInfoDownload: Long?,
        userInfoTotal: Long?,
        userInfoExpire: Long?,
        createdAt: Long,
        orderIndex: Long,
        showOnHome: Long?,
        keepExpanded: Long?,
        importedViaCrypt1: Long,
        fallbackHostsCsv: String,
        tunnelDns: String?,
        tunnelMtu: Long?,
        hideUrl: Long,
        hideCheck: Long,
        bannerText: String?,
        bannerButtonText: String?,
        bannerButtonUrl: String?,
        expiryBannerText: String?,
        expiryBannerButtonText: String?,
        expiryBannerButtonUrl: String?,
        expiryBannerBgColor: String?,
        expiryBannerButtonColor: String?,
        expiryBannerTextColor: String?,
        expiryBannerButtonTextColor: String?,
        bannerBgColor: String?,
        bannerButtonColor: String?,
        updateIntervalOverride: Long?,
    ) -> T): Query<T> = Query(570_101_019, arrayOf("Subscriptions"), driver, "Subscriptions.sq",
            "observeAll", "SELECT id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride FROM Subscriptions ORDER BY orderIndex ASC, createdAt ASC") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getLong(7)!!,
        cursor.getLong(8),
        cursor.getLong(9),
        cursor.getLong(10)!!,
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getLong(15),
        cursor.getLong(16),
        cursor.getLong(17),
        cursor.getLong(18),
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getLong(21),
        cursor.getLong(22),
        cursor.getLong(23)!!,
        cursor.getString(24)!!,
        cursor.getString(25),
        cursor.getLong(26),
        cursor.getLong(27)!!,
        cursor.getLong(28)!!,
        cursor.getString(29),
        cursor.getString(30),
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getString(39),
        cursor.getString(40),
        cursor.getLong(41)
      )
    }

    /**
     * Same constructor mapping as selectById(id), built on ObserveByIdQuery; id_ again keeps the
     * argument from being shadowed.
     */
    internal fun observeById(id: String): Query<Subscription2> = observeById(id) { id_, name,
        customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated,
        updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
        userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
        keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck,
        bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText,
        expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor,
        expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride ->
      Subscription2(
        id_,
        name,
        customName,
        profileName,
        routingProfileName,
        url,
        hwid,
        isEnabled,
        lastUpdated,
        updateInterval,
        serversCount,
        supportURL,
        webPageURL,
        announceURL,
        announce,
        userInfoUpload,
        userInfoDownload,
        userInfoTotal,
        userInfoExpire,
        createdAt,
        orderIndex,
        showOnHome,
        keepExpanded,
        importedViaCrypt1,
        fallbackHostsCsv,
        tunnelDns,
        tunnelMtu,
        hideUrl,
        hideCheck,
        bannerText,
        bannerButtonText,
        bannerButtonUrl,
        expiryBannerText,
        expiryBannerButtonText,
        expiryBannerButtonUrl,
        expiryBannerBgColor,
        expiryBannerButtonColor,
        expiryBannerTextColor,
        expiryBannerButtonTextColor,
        bannerBgColor,
        bannerButtonColor,
        updateIntervalOverride
      )
    }

    /**
     * SQL, bind and listener setup are identical to selectById; only the identifier and the
     * toString label differ. A caller watching one subscription gets a fresh result each time the
     * table changes, including an empty one once deleteById has removed the row.
     */
    internal fun <T : Any> observeById(id: String, mapper: (
        id: String,
        name: String,
        customName: String?,
        profileName: String?,
        routingProfileName: String?,
        url: String,
        hwid: String?,
        isEnabled: Long,
        lastUpdated: Long?,
        updateInterval: Long?,
        serversCount: Long,
        supportURL: String?,
        webPageURL: String?,
        announceURL: String?,
        announce: String?,
        userInfoUpload: Long?,
        userInfoDownload: Long?,
        userInfoTotal: Long?,
        userInfoExpire: Long?,
        createdAt: Long,
        orderIndex: Long,
        showOnHome: Long?,
        keepExpanded: Long?,
        importedViaCrypt1: Long,
        fallbackHostsCsv: String,
        tunnelDns: String?,
        tunnelMtu: Long?,
        hideUrl: Long,
        hideCheck: Long,
        bannerText: String?,
        bannerButtonText: String?,
        bannerButtonUrl: String?,
        expiryBannerText: String?,
        expiryBannerButtonText: String?,
        expiryBannerButtonUrl: String?,
        expiryBannerBgColor: String?,
        expiryBannerButtonColor: String?,
        expiryBannerTextColor: String?,
        expiryBannerButtonTextColor: String?,
        bannerBgColor: String?,
        bannerButtonColor: String?,
        updateIntervalOverride: Long?,
    ) -> T): Query<T> = ObserveByIdQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getLong(7)!!,
        cursor.getLong(8),
        cursor.getLong(9),
        cursor.getLong(10)!!,
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getLong(15),
        cursor.getLong(16),
        cursor.getLong(17),
        cursor.getLong(18),
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getLong(21),
        cursor.getLong(22),
        cursor.getLong(23)!!,
        cursor.getString(24)!!,
        cursor.getString(25),
        cursor.getLong(26),
        cursor.getLong(27)!!,
        cursor.getLong(28)!!,
        cursor.getString(29),
        cursor.getString(30),
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getString(39),
        cursor.getString(40),
        cursor.getLong(41)
      )
    }

    /**
     * Inserts a full row. Under OR REPLACE, when the new values collide with an existing row on a
     * uniqueness constraint, SQLite deletes that row and inserts this one. Nothing from the old
     * row survives: a null passed for a nullable column stores NULL instead of keeping the earlier
     * value.
     */
    internal fun execute(
      id: String,
      name: String,
      customName: String?,
      profileName: String?,
      routingProfileName: String?,
      url: String,
      hwid: String?,
      isEnabled: Long,
      lastUpdated: Long?,
      updateInterval: Long?,
      serversCount: Long,
      supportURL: String?,
      webPageURL: String?,
      announceURL: String?,
      announce: String?,
      userInfoUpload: Long?,
      userInfoDownload: Long?,
      userInfoTotal: Long?,
      userInfoExpire: Long?,
      createdAt: Long,
      orderIndex: Long,
      showOnHome: Long?,
      keepExpanded: Long?,
      importedViaCrypt1: Long,
      fallbackHostsCsv: String,
      tunnelDns: String?,
      tunnelMtu: Long?,
      hideUrl: Long,
      hideCheck: Long,
      bannerText: String?,
      bannerButtonText: String?,
      bannerButtonUrl: String?,
      expiryBannerText: String?,
      expiryBannerButtonText: String?,
      expiryBannerButtonUrl: String?,
      expiryBannerBgColor: String?,
      expiryBannerButtonColor: String?,
      expiryBannerTextColor: String?,
      expiryBannerButtonTextColor: String?,
      bannerBgColor: String?,
      bannerButtonColor: String?,
      updateIntervalOverride: Long?,
    ) {
      // The 42 passed as the parameter count must equal both the number of ? placeholders and the
      // number of binds below; placeholder i+1 takes bind index i, in the order of the column
      // list.
      driver.execute(1_239_367_122,
          """
          |INSERT OR REPLACE INTO Subscriptions(
          |  id,
          |  name,
          |  customName,
          |  profileName,
          |  routingProfileName,
          |  url,
          |  hwid,
          |  isEnabled,
          |  lastUpdated,
          |  updateInterval,
          |  serversCount,
          |  supportURL,
          |  webPageURL,
          |  announceURL,
          |  announce,
          |  userInfoUpload,
          |  userInfoDownload,
          |  userInfoTotal,
          |  userInfoExpire,
          |  createdAt,
          |  orderIndex,
          |  showOnHome,
          |  keepExpanded,
          |  importedViaCrypt1,
          |  fallbackHostsCsv,
          |  tunnelDns,
          |  tunnelMtu,
          |  hideUrl,
          |  hideCheck,
          |  bannerText,
          |  bannerButtonText,
          |  bannerButtonUrl,
          |  expiryBannerText,
          |  expiryBannerButtonText,
          |  expiryBannerButtonUrl,
          |  expiryBannerBgColor,
          |  expiryBannerButtonColor,
          |  expiryBannerTextColor,
          |  expiryBannerButtonTextColor,
          |  bannerBgColor,
          |  bannerButtonColor,
          |  updateIntervalOverride
          |)
          |VALUES (
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?,
          |  ?
          |)
          """.trimMargin(), 42) {
            // Bind indices start at zero, so index 0 fills the first placeholder, the id column.
            // Nullable arguments passed to bindString or bindLong are stored as SQL NULL.
            bindString(0, id)
            bindString(1, name)
            bindString(2, customName)
            bindString(3, profileName)
            bindString(4, routingProfileName)
            bindString(5, url)
            bindString(6, hwid)
            // The flag columns such as isEnabled take whatever Long is given; nothing here limits
            // them to particular values.
            bindLong(7, isEnabled)
            bindLong(8, lastUpdated)
            bindLong(9, updateInterval)
            bindLong(10, serversCount)
            bindString(11, supportURL)
            bindString(12, webPageURL)
            bindString(13, announceURL)
            bindString(14, announce)
            bindLong(15, userInfoUpload)
            bindLong(16, userInfoDownload)
            bindLong(17, userInfoTotal)
            bindLong(18, userInfoExpire)
            bindLong(19, createdAt)
            bindLong(20, orderIndex)
            bindLong(21, showOnHome)
            bindLong(22, keepExpanded)
            bindLong(23, importedViaCrypt1)
            // fallbackHostsCsv has a non-null type, so this column always receives a string, never
            // NULL, which matches the !! read in the mappers.
            bindString(24, fallbackHostsCsv)
            bindString(25, tunnelDns)
            bindLong(26, tunnelMtu)
            bindLong(27, hideUrl)
            bindLong(28, hideCheck)
            bindString(29, bannerText)
            bindString(30, bannerButtonText)
            bindString(31, bannerButtonUrl)
            bindString(32, expiryBannerText)
            bindString(33, expiryBannerButtonText)
            bindString(34, expiryBannerButtonUrl)
            bindString(35, expiryBannerBgColor)
            bindString(36, expiryBannerButtonColor)
            bindString(37, expiryBannerTextColor)
            bindString(38, expiryBannerButtonTextColor)
            bindString(39, bannerBgColor)
            bindString(40, bannerButtonColor)
            // Index 41 is the last of the 42 placeholders; a new column needs a new entry in the
            // column list, a new placeholder, a new bind and a raised count.
            bindLong(41, updateIntervalOverride)
          }
      // Runs only after the statement returns; if driver.execute throws, the exception propagates
      // and no notification is sent. Emitting "Subscriptions" reaches every query in this class,
      // since all are tied to that table name.
      notifyQueries(1_239_367_122) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Sets one row's position in the orderIndex sort used by selectAll and observeAll. Two rows
     * given the same orderIndex fall back to createdAt order. An unknown id changes no row, yet
     * listeners are still notified.
     */
    internal fun updateOrderById(orderIndex: Long, id: String) {
      driver.execute(1_104_144_270, "UPDATE Subscriptions SET orderIndex = ? WHERE id = ?", 2) {
            bindLong(0, orderIndex)
            bindString(1, id)
          }
      notifyQueries(1_104_144_270) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Changes isEnabled for a single id; updateEnabledForAll writes the same column on every row.
     */
    internal fun updateEnabledById(isEnabled: Long, id: String) {
      driver.execute(1_499_778_225, "UPDATE Subscriptions SET isEnabled = ? WHERE id = ?", 2) {
            bindLong(0, isEnabled)
            bindString(1, id)
          }
      notifyQueries(1_499_778_225) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * keepExpanded is nullable, so passing null clears the column instead of leaving it unchanged.
     */
    internal fun updateKeepExpandedById(keepExpanded: Long?, id: String) {
      driver.execute(450_410_643, "UPDATE Subscriptions SET keepExpanded = ? WHERE id = ?", 2) {
            bindLong(0, keepExpanded)
            bindString(1, id)
          }
      notifyQueries(450_410_643) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Passing null clears customName; after that, the next updateMetaById call fills it from the
     * name it receives, because that statement writes customName only while the column is NULL.
     */
    internal fun updateCustomNameById(customName: String?, id: String) {
      driver.execute(1_180_636_526, "UPDATE Subscriptions SET customName = ? WHERE id = ?", 2) {
            bindString(0, customName)
            bindString(1, id)
          }
      notifyQueries(1_180_636_526) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Writes only importedViaCrypt1 for the given id, leaving every other column as it was.
     */
    internal fun updateImportedViaCrypt1ById(importedViaCrypt1: Long, id: String) {
      driver.execute(93_175_938,
          "UPDATE Subscriptions SET importedViaCrypt1 = ? WHERE id = ?", 2) {
            bindLong(0, importedViaCrypt1)
            bindString(1, id)
          }
      notifyQueries(93_175_938) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Replaces url, name and customName in one statement, so a reader never sees one changed
     * without the others. customName is written as given, null included, unlike in updateMetaById,
     * where it is only ever filled.
     */
    internal fun updateUrlAndNameById(
      url: String,
      name: String,
      customName: String?,
      id: String,
    ) {
      // Four placeholders, three in SET order and then the WHERE id; the binds below follow that
      // order, with id last.
      driver.execute(501_663_204, """
          |UPDATE Subscriptions SET
          |  url = ?,
          |  name = ?,
          |  customName = ?
          |WHERE id = ?
          """.trimMargin(), 4) {
            bindString(0, url)
            bindString(1, name)
            bindString(2, customName)
            bindString(3, id)
          }
      notifyQueries(501_663_204) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * A null lastUpdated clears the column.
     */
    internal fun updateLastUpdatedById(lastUpdated: Long?, id: String) {
      driver.execute(708_785_728, "UPDATE Subscriptions SET lastUpdated = ? WHERE id = ?", 2) {
            bindLong(0, lastUpdated)
            bindString(1, id)
          }
      notifyQueries(708_785_728) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * The statement has no WHERE clause, so every row gets the same isEnabled; on an empty table
     * it changes nothing but still sends the notification.
     */
    internal fun updateEnabledForAll(isEnabled: Long) {
      driver.execute(704_105_177, "UPDATE Subscriptions SET isEnabled = ?", 1) {
            bindLong(0, isEnabled)
          }
      notifyQueries(704_105_177) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Refreshes one row's metadata in one UPDATE with three kinds of assignment. name, the two
     * update intervals and the banner text and color columns use COALESCE(?, column), so null
     * keeps the stored value. profileName through userInfoExpire are assigned plainly, so null
     * clears them. customName uses COALESCE(customName, ?) fed with name, so it is written only
     * while it is NULL. Example: with customName NULL and name "A", customName becomes "A"; a
     * later call with "B" sets name to "B" and leaves customName "A".
     */
    internal fun updateMetaById(
      name: String?,
      profileName: String?,
      routingProfileName: String?,
      supportURL: String?,
      webPageURL: String?,
      announceURL: String?,
      announce: String?,
      userInfoUpload: Long?,
      userInfoDownload: Long?,
      userInfoTotal: Long?,
      userInfoExpire: Long?,
      updateInterval: Long?,
      bannerText: String?,
      bannerButtonText: String?,
      bannerButtonUrl: String?,
      expiryBannerText: String?,
      expiryBannerButtonText: String?,
      expiryBannerButtonUrl: String?,
      expiryBannerBgColor: String?,
      expiryBannerButtonColor: String?,
      expiryBannerTextColor: String?,
      expiryBannerButtonTextColor: String?,
      bannerBgColor: String?,
      bannerButtonColor: String?,
      updateIntervalOverride: Long?,
      id: String,
    ) {
      // 27 placeholders, 26 SET values and then the id; the binds follow placeholder order, not
      // the order of the Kotlin parameters.
      driver.execute(1_054_385_932,
          """
          |UPDATE Subscriptions SET
          |  name = COALESCE(?, name),
          |  customName = COALESCE(customName, ?),
          |  profileName = ?,
          |  routingProfileName = ?,
          |  supportURL = ?,
          |  webPageURL = ?,
          |  announceURL = ?,
          |  announce = ?,
          |  userInfoUpload = ?,
          |  userInfoDownload = ?,
          |  userInfoTotal = ?,
          |  userInfoExpire = ?,
          |  updateIntervalOverride = COALESCE(?, updateIntervalOverride),
          |  bannerText = COALESCE(?, bannerText),
          |  bannerButtonText = COALESCE(?, bannerButtonText),
          |  bannerButtonUrl = COALESCE(?, bannerButtonUrl),
          |  expiryBannerText = COALESCE(?, expiryBannerText),
          |  expiryBannerButtonText = COALESCE(?, expiryBannerButtonText),
          |  expiryBannerButtonUrl = COALESCE(?, expiryBannerButtonUrl),
          |  expiryBannerBgColor = COALESCE(?, expiryBannerBgColor),
          |  expiryBannerButtonColor = COALESCE(?, expiryBannerButtonColor),
          |  expiryBannerTextColor = COALESCE(?, expiryBannerTextColor),
          |  expiryBannerButtonTextColor = COALESCE(?, expiryBannerButtonTextColor),
          |  bannerBgColor = COALESCE(?, bannerBgColor),
          |  bannerButtonColor = COALESCE(?, bannerButtonColor),
          |  updateInterval = COALESCE(?, updateInterval)
          |WHERE id = ?
          """.trimMargin(), 27) {
            // The first two placeholders both take name, once for name itself and once as the
            // fallback for customName. When name is null, both COALESCE calls keep what is stored:
            // name stays, and a NULL customName stays NULL.
            bindString(0, name)
            bindString(1, name)
            bindString(2, profileName)
            bindString(3, routingProfileName)
            bindString(4, supportURL)
            bindString(5, webPageURL)
            bindString(6, announceURL)
            bindString(7, announce)
            // The four usage values are plain assignments, so a call with null for them stores
            // NULL in all four.
            bindLong(8, userInfoUpload)
            bindLong(9, userInfoDownload)
            bindLong(10, userInfoTotal)
            bindLong(11, userInfoExpire)
            // updateIntervalOverride is the last parameter but binds at index 12, because its SET
            // line comes before the banner columns.
            bindLong(12, updateIntervalOverride)
            bindString(13, bannerText)
            bindString(14, bannerButtonText)
            bindString(15, bannerButtonUrl)
            bindString(16, expiryBannerText)
            bindString(17, expiryBannerButtonText)
            bindString(18, expiryBannerButtonUrl)
            bindString(19, expiryBannerBgColor)
            bindString(20, expiryBannerButtonColor)
            bindString(21, expiryBannerTextColor)
            bindString(22, expiryBannerButtonTextColor)
            bindString(23, bannerBgColor)
            bindString(24, bannerButtonColor)
            // updateInterval, the twelfth parameter, fills index 25 because it is the last SET
            // line; null keeps the stored interval.
            bindLong(25, updateInterval)
            // `id` is the 27th and last placeholder, the WHERE clause. Adding a SET column means
            // moving this bind and raising the count of 27.
            bindString(26, id)
          }
      // Sent whether or not a row matched the id.
      notifyQueries(1_054_385_932) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Removes rows whose id is NULL, blank after TRIM, or shorter than 16 characters. For example,
     * "abc" (length 3) is deleted, a 16-letter id is kept, and an id of 20 spaces is deleted by
     * the TRIM test even though its length passes. A NULL id could not be read back in any case,
     * since every mapper unwraps column 0 with !!.
     */
    internal fun deleteTaintedIds() {
      // The SQL has no placeholders, which is why the count is 0 and no binder is passed.
      driver.execute(-735_222_093, """
          |DELETE FROM Subscriptions
          |WHERE id IS NULL
          |   OR TRIM(id) = ''
          |   OR LENGTH(id) < 16
          """.trimMargin(), 0)
      // Notifies even when no row was deleted.
      notifyQueries(-735_222_093) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Removes the row with this id; open observeById and selectById queries for it re-run and find
     * no row.
     */
    internal fun deleteById(id: String) {
      driver.execute(-1_663_099_010, "DELETE FROM Subscriptions WHERE id = ?", 1) {
            bindString(0, id)
          }
      notifyQueries(-1_663_099_010) { emit ->
        emit("Subscriptions")
      }
    }

    /**
     * Query for one id that runs its SQL again on each execute, binding the id captured at
     * construction. It is an inner class so it can use the outer class's driver. Listeners are
     * registered on the whole Subscriptions table, so a write to any row, not only this id,
     * triggers a re-run.
     */
    private inner class SelectByIdQuery<out T : Any>(
      public val id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Registers the listener with the driver under the table name that every write here emits
       * through notifyQueries.
       */
      override fun addListener(listener: Query.Listener) {
        driver.addListener("Subscriptions", listener = listener)
      }

      /**
       * Undoes addListener for the same table name; without this call the listener stays
       * registered with the driver.
       */
      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("Subscriptions", listener = listener)
      }

      /**
       * One placeholder takes the id, and LIMIT 1 caps the result at one row. The column order of
       * this SELECT is what cursor indices 0 to 41 in selectById rely on.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-1_962_340_297, """
      |SELECT id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride FROM Subscriptions
      |WHERE id = ?
      |LIMIT 1
      """.trimMargin(), mapper, 1) {
        // Bound on every execution, so each run reads the row as it stands now.
        bindString(0, id)
      }

      /**
       * The label joins the .sq file name and the query name, the same pair the Query constructor
       * calls above pass as their file and label.
       */
      override fun toString(): String = "Subscriptions.sq:selectById"
    }

    /**
     * Same shape as SelectByIdQuery, with its own identifier and label. The SQL, the bind and the
     * table listener are the same, so both classes must be edited together for selectById and
     * observeById to keep returning the same columns.
     */
    private inner class ObserveByIdQuery<out T : Any>(
      public val id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Ties the listener to every change of the Subscriptions table, not only to this id's row.
       */
      override fun addListener(listener: Query.Listener) {
        driver.addListener("Subscriptions", listener = listener)
      }

      /**
       * Removes the listener under the same table name it was added with.
       */
      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("Subscriptions", listener = listener)
      }

      /**
       * The SQL text matches SelectByIdQuery's, column for column; the mapper in observeById reads
       * indices 0 to 41 from it.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-1_925_366_435, """
      |SELECT id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride FROM Subscriptions
      |WHERE id = ?
      |LIMIT 1
      """.trimMargin(), mapper, 1) {
        // The only bind; the id stays fixed for the life of this query object.
        bindString(0, id)
      }

      /**
       * Reports the label that names the .sq file and the query, as the other queries in this
       * class do.
       */
      override fun toString(): String = "Subscriptions.sq:observeById"
    }
}
