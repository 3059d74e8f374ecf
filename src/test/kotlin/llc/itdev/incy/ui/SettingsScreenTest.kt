package llc.itdev.incy.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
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
    fun `the SOCKS port field stores only a port in range and marks text it does not save`() = runComposeUiTest {
        val koin = program()
        val prefs = koin.get<PreferencesManager>()
        setContent { Content(koin.get(), koin.get(), koin.get(), koin.get()) }
        onNode(hasScrollAction()).performScrollToNode(hasText("Allow LAN connections"))

        onNodeWithText("10808").performTextReplacement("70000")
        onNodeWithText("Not saved: the port must be 1–65535").assertExists()
        assertEquals(10808, prefs.getSocksPort())
        onNodeWithText("70000").performTextReplacement("7000")
        waitUntil(timeoutMillis = 10_000) { prefs.getSocksPort() == 7000 }
        onNodeWithText("Not saved: the port must be 1–65535").assertDoesNotExist()
    }
}
