package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import llc.itdev.incy.theme.LocalColors

/** In-app notices (toasts): a queue shown one at a time by [NotifierHost]. */
object Notifier {
    enum class Kind { INFO, SUCCESS, ERROR }
    data class Notice(val message: String, val kind: Kind)

    /**
     * With unlimited capacity, the non-suspending senders never drop a notice for lack of room,
     * and show never waits.
     */
    internal val queue = Channel<Notice>(Channel.UNLIMITED)

    suspend fun show(message: String) = queue.send(Notice(message, Kind.INFO))
    fun notify(message: String) { queue.trySend(Notice(message, Kind.INFO)) }
    fun showInfo(message: String) = notify(message)
    fun showSuccess(message: String) { queue.trySend(Notice(message, Kind.SUCCESS)) }
    fun showError(message: String) { queue.trySend(Notice(message, Kind.ERROR)) }
    fun showResult(message: String) = showSuccess(message)
}

/** Shows queued notices at the bottom of the window, each for 3 s. */
@Composable
fun NotifierHost() {
    val colors = LocalColors.current
    var current by remember { mutableStateOf<Notifier.Notice?>(null) }
    // The loop starts once per host and is cancelled when the host leaves composition; unsent
    // notices stay in the queue.
    LaunchedEffect(Unit) {
        // Each notice is received by exactly one consumer, so two hosts would split the queue
        // between them.
        for (notice in Notifier.queue) {
            current = notice
            // A notice is shown for 3 s, then a 200 ms empty gap lets back-to-back notices read as
            // separate.
            delay(3000)
            current = null
            delay(200)
        }
    }
    // Nothing is composed while no notice is current.
    val notice = current ?: return
    val tint = when (notice.kind) {
        Notifier.Kind.SUCCESS -> colors.success
        Notifier.Kind.ERROR -> colors.error
        Notifier.Kind.INFO -> colors.accent
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Box(
            Modifier.widthIn(max = 480.dp)
                .incySurface(RoundedCornerShape(10.dp), colors.card, tint.copy(alpha = 0.6f))
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Text(notice.message, color = colors.textPrimary, fontSize = 13.sp)
        }
    }
}
