package llc.itdev.incy.service

import kotlinx.coroutines.channels.Channel

/**
 * A lambda/function that receives the second signal from a channel.
 * Equivalent to suspend () -> Unit.
 */
internal class ReceiveSecondSignalLambda(private val channel: Channel<Unit>) {
    suspend operator fun invoke() {
        // Suspends until a further signal arrives; each receive consumes exactly one signal.
        channel.receive()
    }
}
