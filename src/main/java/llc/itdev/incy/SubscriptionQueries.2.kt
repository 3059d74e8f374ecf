/*
 * Reads and writes rows of the subscriptions table through a SQLDelight driver, turning each
 * selected row into a Subscription2 and binding a Subscription2's fields into an insert. Read
 * methods return Query objects that run their SQL only when executed and that listen on the
 * "subscriptions" table. Each write method runs its statement and then calls notifyQueries with
 * "subscriptions", so those listeners can re-run their queries. The full-row SELECTs, the insert
 * and the three row mappers all depend on one fixed order of 42 columns, so a column change has to
 * be made in all of them together.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Each integer passed with a statement identifies that statement to the driver, and a write passes
 * the same number to notifyQueries. TransacterImpl supplies notifyQueries and transaction support,
 * so inside a transaction these notifications are held until the transaction finishes.
 */
public class SubscriptionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are sorted by orderIndex, and ties are broken newest first: two rows with orderIndex 0
   * and createdAt 100 and 200 come out as 200, then 100.
   */
  public fun getAllSubscriptions(): Query<Subscription2> =
      Query(-1_552_820_713, arrayOf("subscriptions"), driver, "Subscriptions.sq",
      "getAllSubscriptions",
      """
  |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.keepExpanded, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.expiryBannerText, subscriptions.expiryBannerButtonText, subscriptions.expiryBannerButtonUrl, subscriptions.expiryBannerBgColor, subscriptions.expiryBannerButtonColor, subscriptions.expiryBannerTextColor, subscriptions.expiryBannerButtonTextColor, subscriptions.bannerBgColor, subscriptions.bannerButtonColor, subscriptions.updateIntervalOverride FROM subscriptions ORDER BY orderIndex ASC, createdAt DESC
  """.trimMargin(),
      ::mapAllSubscriptions)

  /**
   * Only rows whose isEnabled equals 1 are returned, so a row holding 0, NULL or any other number
   * is left out. The sort order is the same as in getAllSubscriptions.
   */
  public fun getEnabledSubscriptions(): Query<Subscription2> =
      Query(1_056_700_279, arrayOf("subscriptions"), driver, "Subscriptions.sq",
      "getEnabledSubscriptions",
      """
  |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.keepExpanded, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.expiryBannerText, subscriptions.expiryBannerButtonText, subscriptions.expiryBannerButtonUrl, subscriptions.expiryBannerBgColor, subscriptions.expiryBannerButtonColor, subscriptions.expiryBannerTextColor, subscriptions.expiryBannerButtonTextColor, subscriptions.bannerBgColor, subscriptions.bannerButtonColor, subscriptions.updateIntervalOverride FROM subscriptions WHERE isEnabled = 1 ORDER BY orderIndex ASC, createdAt DESC
  """.trimMargin(),
      ::mapEnabledSubscriptions)

  /**
   * The id is kept in a GetSubscriptionByIdQuery so that it is bound on every execution; each
   * matching row goes through mapSubscriptionById.
   */
  public fun getSubscriptionById(id: String): Query<Subscription2> =
      GetSubscriptionByIdQuery(id) { cursor ->
    mapSubscriptionById(cursor)
  }

  /**
   * COUNT(*) > 0 always yields exactly one row holding 0 or 1, so getBoolean(0) has a value even
   * when nothing matches, and the result is then false.
   */
  public fun existsByUrl(url: String): Query<Boolean> = ExistsByUrlQuery(url) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * MAX returns NULL on an empty table, so COALESCE makes the first index 0; with a largest
   * orderIndex of 4, the result is 5.
   */
  public fun getNextOrderIndex(): Query<Long> = Query(725_579_065, arrayOf("subscriptions"), driver,
      "Subscriptions.sq", "getNextOrderIndex",
      "SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM subscriptions") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE deletes any existing row that conflicts with the new one on a uniqueness
   * constraint and then inserts the new row, so this call both creates and overwrites rows.
   */
  public fun insertOrReplace(Subscription: Subscription2) {
    driver.execute(2_040_232_234,
        """
    |INSERT OR REPLACE INTO subscriptions (id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, keepExpanded, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, expiryBannerText, expiryBannerButtonText, expiryBannerButtonUrl, expiryBannerBgColor, expiryBannerButtonColor, expiryBannerTextColor, expiryBannerButtonTextColor, bannerBgColor, bannerButtonColor, updateIntervalOverride) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 42) {
      // Bind indices 0 through 41 follow the column list above in order, and the 42 passed to
      // execute must equal the number of placeholders.
      bindString(0, Subscription.id)
      bindString(1, Subscription.name)
      bindString(2, Subscription.customName)
      bindString(3, Subscription.profileName)
      bindString(4, Subscription.routingProfileName)
      bindString(5, Subscription.url)
      bindString(6, Subscription.hwid)
      // isEnabled is stored as a number, and getEnabledSubscriptions matches only the value 1; a
      // row saved with 2 is kept but never listed as enabled.
      bindLong(7, Subscription.isEnabled)
      bindLong(8, Subscription.lastUpdated)
      bindLong(9, Subscription.updateInterval)
      bindLong(10, Subscription.serversCount)
      bindString(11, Subscription.supportURL)
      bindString(12, Subscription.webPageURL)
      bindString(13, Subscription.announceURL)
      bindString(14, Subscription.announce)
      bindLong(15, Subscription.userInfoUpload)
      bindLong(16, Subscription.userInfoDownload)
      bindLong(17, Subscription.userInfoTotal)
      bindLong(18, Subscription.userInfoExpire)
      bindLong(19, Subscription.createdAt)
      bindLong(20, Subscription.orderIndex)
      bindLong(21, Subscription.showOnHome)
      bindLong(22, Subscription.keepExpanded)
      bindLong(23, Subscription.importedViaCrypt1)
      bindString(24, Subscription.fallbackHostsCsv)
      bindString(25, Subscription.tunnelDns)
      bindLong(26, Subscription.tunnelMtu)
      bindLong(27, Subscription.hideUrl)
      bindLong(28, Subscription.hideCheck)
      bindString(29, Subscription.bannerText)
      bindString(30, Subscription.bannerButtonText)
      bindString(31, Subscription.bannerButtonUrl)
      bindString(32, Subscription.expiryBannerText)
      bindString(33, Subscription.expiryBannerButtonText)
      bindString(34, Subscription.expiryBannerButtonUrl)
      bindString(35, Subscription.expiryBannerBgColor)
      bindString(36, Subscription.expiryBannerButtonColor)
      bindString(37, Subscription.expiryBannerTextColor)
      bindString(38, Subscription.expiryBannerButtonTextColor)
      bindString(39, Subscription.bannerBgColor)
      bindString(40, Subscription.bannerButtonColor)
      bindLong(41, Subscription.updateIntervalOverride)
    }
    // Listeners on "subscriptions" are notified, so every open read query re-runs, including ones
    // whose rows this insert did not touch.
    notifyQueries(2_040_232_234) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * An id with no matching row deletes nothing, and listeners are still notified.
   */
  public fun deleteById(id: String) {
    driver.execute(1_198_277_390, "DELETE FROM subscriptions WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(1_198_277_390) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Only this row's orderIndex changes; other rows are not shifted, so two rows can end up sharing
   * an index, and the list queries then order them by createdAt descending.
   */
  public fun updateOrderIndex(orderIndex: Long, id: String) {
    driver.execute(1_720_972_161, "UPDATE subscriptions SET orderIndex = ? WHERE id = ?", 2) {
      bindLong(0, orderIndex)
      bindString(1, id)
    }
    notifyQueries(1_720_972_161) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * url_ and id_ fill the second check and have to equal url and id for the check to mean what it
   * says. The count of changed rows returned by execute is discarded, so the caller cannot tell
   * whether the update happened.
   */
  public fun updateUrl(
    url: String,
    id: String,
    oldUrl: String,
    url_: String,
    id_: String,
  ) {
    // The row changes only if its url still equals oldUrl and no other row already holds the new
    // url. For example, if row A has "x" and row B has "y", moving A to "y" changes nothing and
    // raises no error.
    driver.execute(61_855_387,
        """
    |UPDATE subscriptions SET url = ? WHERE id = ? AND url = ?
    |AND NOT EXISTS (SELECT 1 FROM subscriptions WHERE url = ? AND id != ?)
    """.trimMargin(), 5) {
      bindString(0, url)
      bindString(1, id)
      bindString(2, oldUrl)
      bindString(3, url_)
      bindString(4, id_)
    }
    // The notification is sent even when the guard left zero rows changed.
    notifyQueries(61_855_387) { emit ->
      emit("subscriptions")
    }
  }


  /**
   * COUNT(*) always returns one non-null row, so the !! on getLong(0) has a value for an empty
   * table too, giving 0.
   */
  public fun getSubscriptionCount(): Query<Long> = Query(-1_013_942_110, arrayOf("subscriptions"),
      driver, "Subscriptions.sq", "getSubscriptionCount", "SELECT COUNT(*) FROM subscriptions") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * As in updateUrl, name_ and id_ have to repeat name and id, and the caller does not learn
   * whether a row changed.
   */
  public fun updateName(
    name: String,
    id: String,
    oldName: String,
    name_: String,
    id_: String,
  ) {
    // Same guard as updateUrl: the name changes only while it still equals oldName and no other
    // row already has the new name.
    driver.execute(-402_118_535,
        """
    |UPDATE subscriptions SET name = ? WHERE id = ? AND name = ?
    |AND NOT EXISTS (SELECT 1 FROM subscriptions WHERE name = ? AND id != ?)
    """.trimMargin(), 5) {
      bindString(0, name)
      bindString(1, id)
      bindString(2, oldName)
      bindString(3, name_)
      bindString(4, id_)
    }
    notifyQueries(-402_118_535) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * A Query subclass that holds the bound id. It listens on the whole subscriptions table, so a
   * write to any row, not only this id, makes it re-run.
   */
  private inner class GetSubscriptionByIdQuery<out T : Any> internal constructor(
    public val subscriptionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are registered by table name, which matches the name that every write method
     * emits.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * The SQL has no LIMIT, so the mapper runs once for each row whose id matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(875_641_297,
        """
    |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.keepExpanded, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.expiryBannerText, subscriptions.expiryBannerButtonText, subscriptions.expiryBannerButtonUrl, subscriptions.expiryBannerBgColor, subscriptions.expiryBannerButtonColor, subscriptions.expiryBannerTextColor, subscriptions.expiryBannerButtonTextColor, subscriptions.bannerBgColor, subscriptions.bannerButtonColor, subscriptions.updateIntervalOverride FROM subscriptions WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, subscriptionId)
    }

    /**
     * This text names the query when it is printed.
     */
    override fun toString(): String = "Subscriptions.sq:getSubscriptionById"
  }

  /**
   * Holds the url to bind and, like GetSubscriptionByIdQuery, re-runs after any write to the
   * subscriptions table.
   */
  private inner class ExistsByUrlQuery<out T : Any> internal constructor(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * The url is matched exactly as bound, with no trimming or other normalising.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_880_870_504,
        """SELECT COUNT(*) > 0 FROM subscriptions WHERE url = ?""", mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "Subscriptions.sq:existsByUrl"
  }

  public companion object {
    /**
     * Column positions 0 to 41 follow the SELECT list, and the arguments go to the Subscription2
     * constructor by position, so both orders have to match. A column read with !! throws a
     * NullPointerException if the database holds NULL there.
     */
    private fun mapAllSubscriptions(cursor: SqlCursor): Subscription2 {
      val subscriptionFunction = ::Subscription2
      return subscriptionFunction(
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
     * Same as mapAllSubscriptions, column for column; a change to one of the three mappers has to
     * be copied to the other two.
     */
    private fun mapEnabledSubscriptions(cursor: SqlCursor): Subscription2 {
      val subscriptionFunction = ::Subscription2
      return subscriptionFunction(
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
     * Same column mapping as the other two mappers, used by GetSubscriptionByIdQuery through
     * getSubscriptionById.
     */
    private fun mapSubscriptionById(cursor: SqlCursor): Subscription2 {
      val subscriptionFunction = ::Subscription2
      return subscriptionFunction(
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
  }
}
