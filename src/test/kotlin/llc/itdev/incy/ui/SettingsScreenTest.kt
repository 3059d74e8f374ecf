/*
 * Drives the SOCKS port field of the settings content on the program() Koin graph and checks what
 * reaches PreferencesManager. An entry outside 1–65535 leaves the stored port unchanged and shows
 * a "Not saved" note naming the port still in use. An entry in range is stored and clears the
 * note. Starting from 10808, the test enters 70000, which is refused, then 7000, which is stored,
 * then 70000 again.
 */
package llc.itdev.incy.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.presentation.ui.settings.Content
import org.koin.core.context.stopKoin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @AfterTest
    fun tearDown() = stopKoin()

    @Test
    fun `the SOCKS port field stores only a port in range and names the stored port under text it does not save`() = runComposeUiTest {
        val koin = program()
        val prefs = koin.get<PreferencesManager>()
        setContent { Content(koin.get(), koin.get(), koin.get(), koin.get()) }
        // Scrolling brings the field on screen before it is looked up by its text.
        onNode(hasScrollAction()).performScrollToNode(hasText("Allow LAN connections"))

        // 70000 is above 65535, so it must not be stored.
        onNodeWithText("10808").performTextReplacement("70000")
        onNodeWithText("Not saved: the port must be 1–65535; port 10808 stays in use").assertExists()
        assertEquals(10808, prefs.getSocksPort())
        onNodeWithText("70000").performTextReplacement("7000")
        // Saving is not instant, so the test waits for the stored value.
        waitUntil(timeoutMillis = 10_000) { prefs.getSocksPort() == 7000 }
        onNodeWithText("Not saved", substring = true).assertDoesNotExist()
        // Typed on key by key: 7000 is stored on the way to 70000, and the marker says so.
        onNodeWithText("7000").performTextReplacement("70000")
        // The note must now name 7000, not the 10808 from the start.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithText("Not saved: the port must be 1–65535; port 7000 stays in use").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(7000, prefs.getSocksPort())
    }
}
