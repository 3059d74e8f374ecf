/*
 * Declares the Koin module that builds each shared object of the program the first time it is
 * asked for, then hands out that one instance from then on. Constructor arguments come from this
 * same module: `get()` picks a registered object by the parameter's type, and `singleOf(::X)` does
 * this for every constructor parameter of X. The view models are singletons too, so every screen
 * that asks for one shares the same instance and its state.
 */
package llc.itdev.incy

import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.latency.ConfigViewModel
import llc.itdev.incy.latency.ProfileViewModel
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.ThemeViewModel
import llc.itdev.incy.latency.TrafficViewModel
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.GeoCacheCleaner
import llc.itdev.incy.service.NetworkTypeMonitor
import llc.itdev.incy.service.PingPreparer
import llc.itdev.incy.service.RoutingAutoUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import llc.itdev.incy.data.config.PremiumIntegration
import llc.itdev.incy.service.AutoUpdateService
import llc.itdev.incy.service.PremiumManager
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/** What the program builds once: database, settings store, repositories, view models, deep-link router. */
val appModule = module {
    single { DatabaseOpener.openDatabase() }
    single { PreferencesManager.create() }
    single { VlessConfigStore(get()) }
    single { SubscriptionLocalSource(get()) }
    // The explicit type argument makes the lookup ask for PreferencesManager by type instead of
    // inferring the type from the constructor parameter.
    single { RoutingProfileRepository(get<PreferencesManager>()) }
    singleOf(::ConfigRepository)
    singleOf(::SubscriptionRepository)
    single { ConfigParser() }
    singleOf(::PingPreparer)
    single { GeoCacheCleaner() }
    single { NetworkTypeMonitor() }
    single { RoutingAutoUpdater(get()) }
    singleOf(::BackupService)
    singleOf(::DeepLinkHandler)
    single { PremiumManager() }
    // Fully qualified because this SubscriptionRepository, from the subscription package, is a
    // different class from the imported config one registered above. Koin keys definitions by
    // class, so both exist side by side.
    single { llc.itdev.incy.data.subscription.SubscriptionRepository() }
    // The four get() calls are resolved by PremiumIntegration's parameter types. The scope is
    // created here for it alone, and with SupervisorJob a failing child coroutine does not cancel
    // its siblings.
    single { PremiumIntegration(get(), get(), get(), get(), CoroutineScope(SupervisorJob() + Dispatchers.IO)) }
    single { AutoUpdateService(get(), get(), get()) }
    singleOf(::VpnViewModel)
    singleOf(::ConfigViewModel)
    singleOf(::SettingsViewModel)
    singleOf(::ThemeViewModel)
    singleOf(::TrafficViewModel)
    singleOf(::ProfileViewModel)
    singleOf(::ServerImportViewModel)
}
