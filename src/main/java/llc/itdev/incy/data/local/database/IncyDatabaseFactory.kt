/*
 * Creates the IncyDatabase implementation over a given SQLDelight driver, ignoring the class
 * argument.
 */
package llc.itdev.incy.data.local.database

import app.cash.sqldelight.db.SqlDriver

import kotlin.reflect.KClass

import llc.itdev.incy.data.local.IncyDatabase

public object IncyDatabaseFactory {
  @JvmStatic
  public fun create(klass: KClass<IncyDatabase>, driver: SqlDriver): IncyDatabase =
      IncyDatabaseImpl(driver)
}
