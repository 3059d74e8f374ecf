/*
 * Exposes live connection info and computed usage statistics for a traffic screen. The statistics
 * combine stored preferences with a day ticker, so day-based figures move to the new date at
 * midnight even if no preference changes. Reset requests run on the IO dispatcher inside the
 * class's own scope.
 */
package llc.itdev.incy.latency

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionInfo
import llc.itdev.incy.service.VpnConnectionManager

class TrafficViewModel(
    private val preferences: PreferencesManager
) {

    /**
     * SupervisorJob keeps a failed reset launch from cancelling the shared stats flow that also
     * runs in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val userState: StateFlow<ConnectionInfo> =
        VpnConnectionManager.trafficStats

    // Emits the current date, re-checking at most once a minute until the next midnight.
    private val dayFlow: Flow<LocalDate> = flow {
        while (currentCoroutineContext().isActive) {
            val today = LocalDate.now()
            emit(today)

            val nextDay = today.plusDays(1).atStartOfDay()
            val now = LocalDateTime.now()

            // At 23:59:30 the gap to midnight is 30000 ms, so the wait is 30 s. At 10:00 the 14 h
            // gap is clamped to 60000 ms. The floor of 1 ms keeps the loop from spinning on a zero
            // or negative gap.
            val waitMillis = Duration.between(now, nextDay)
                .toMillis()
                .coerceIn(1L, 60L * 1000L)

            delay(waitMillis)
        }
    }.distinctUntilChanged()

    val stats: StateFlow<UsageStatistics> =
        combine(preferences.preferencesFlow, dayFlow) { prefs, date ->
            val recalculatedPrefs = PreferencesManager.forDate(prefs, date)

            // Labels are abbreviated Russian weekday names, uppercased below.
            val formatter = DateTimeFormatter.ofPattern("EE", Locale.forLanguageTag("ru"))

            // Offsets 6 down to 0 build seven entries, oldest first and ending on the emitted
            // date. A day with no stored entry reports zero bytes.
            val weeklyUsage = (6 downTo 0).map { offset ->
                val day = date.minusDays(offset.toLong())
                // Keys are ISO date strings, such as 2024-01-05, as produced by
                // LocalDate.toString.
                val dayStats = recalculatedPrefs.dailyTraffic[day.toString()]

                DailyUsage(
                    day = day.format(formatter).uppercase(),
                    uploadBytes = dayStats?.uploadBytes ?: 0L,
                    downloadBytes = dayStats?.downloadBytes ?: 0L
                )
            }

            UsageStatistics(
                totalUploadBytes = recalculatedPrefs.totalUpload,
                totalDownloadBytes = recalculatedPrefs.totalDownload,
                totalConnectionTimeMinutes = recalculatedPrefs.totalConnectionTime,
                connectionsCount = recalculatedPrefs.connectionsCount,
                todayUploadBytes = recalculatedPrefs.todayUpload,
                todayDownloadBytes = recalculatedPrefs.todayDownload,
                todayConnectionTimeMinutes = recalculatedPrefs.todayConnectionTime,
                weeklyUsage = weeklyUsage,
                lastConnectedServer = recalculatedPrefs.lastConnectedServer,
                lastConnectedAt = recalculatedPrefs.lastConnectedAt
            )
        }.stateIn(
            scope,
            SharingStarted.WhileSubscribed(5000),
            UsageStatistics()
        )

    fun resetDailyTraffic() {
        // The displayed stats only change once preferencesFlow emits again after this write.
        scope.launch(Dispatchers.IO) {
            preferences.resetDailyTraffic()
        }
    }

    fun resetWeeklyTraffic() {
        scope.launch(Dispatchers.IO) {
            preferences.resetWeeklyTraffic()
        }
    }
}
