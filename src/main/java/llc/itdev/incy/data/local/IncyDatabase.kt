/*
 * Declares the SQLDelight database for servers and subscriptions, whose two query groups share one
 * Transacter for transactions, with its schema and construction delegated to the generated
 * IncyDatabaseImpl and IncyDatabaseFactory.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import kotlin.Unit

import llc.itdev.incy.ServersQueries
import llc.itdev.incy.SubscriptionQueries
import llc.itdev.incy.data.local.database.IncyDatabaseImpl
import llc.itdev.incy.data.local.database.IncyDatabaseFactory

interface IncyDatabase : Transacter {
    val serversQueries: ServersQueries

    val subscriptionsQueries: SubscriptionQueries

    companion object {
        /**
         * QueryResult.Value marks the schema's create and migrate steps as synchronous, unlike the
         * asynchronous result type.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = IncyDatabaseImpl.IncyDatabaseSchema

        /**
         * Lets callers write IncyDatabase(driver) while the implementation class is created
         * through IncyDatabaseFactory on the given driver.
         */
        operator fun invoke(driver: SqlDriver): IncyDatabase = IncyDatabaseFactory.create(IncyDatabase::class, driver)
    }
}
