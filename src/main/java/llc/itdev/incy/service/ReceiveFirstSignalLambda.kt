package llc.itdev.incy.service

import kotlinx.coroutines.channels.Channel

/**
 * A lambda/function that receives the first signal from a channel.
 * Equivalent to suspend () -> Unit.
 */
internal class ReceiveFirstSignalLambda(private val channel: Channel<Unit>) {
    suspend operator fun invoke() {
        // Suspends until one signal arrives; the value carries no data, only the fact of a change.
        channel.receive()
    }
}
