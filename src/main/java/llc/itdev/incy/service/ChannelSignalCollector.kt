package llc.itdev.incy.service

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that sends each collected signal to a [Channel].
 */
internal class ChannelSignalCollector(private val signalChannel: Channel<Unit>) :
    FlowCollector<Pair<Boolean, List<AutoUpdateService.ScheduleKey>>> {
    override suspend fun emit(value: Pair<Boolean, List<AutoUpdateService.ScheduleKey>>) {
        // trySend never suspends; if the channel cannot take the signal it is dropped, so
        // collection is never blocked by a slow receiver.
        signalChannel.trySend(Unit)
    }
}
