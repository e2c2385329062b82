package com.zenvolix.host.features.tools

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.data.zenvolixDataStore
import com.zenvolix.host.features.network.WifiShareServerHolder
import com.zenvolix.host.features.tools.ui.IconStudioScreen
import com.zenvolix.host.features.tools.ui.WifiShareScreen
import com.zenvolix.host.ui.theme.ZenvolixTheme
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Wi-Fi Share and Icons screens on their own until the app root routes to them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule's ComponentActivity isn't in the app's manifest, so the package manager is
    // told about it first. Afterwards the server stops and the main looper runs out, since
    // DataStore runs an edit's transform there and one left queued would hold the shared store.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            runBlocking { app.zenvolixDataStore.edit { it.clear() } }
        }

        override fun after() {
            WifiShareServerHolder.getInstance().stopServer()
            quiet()
        }
    }).around(compose)

    private fun quiet() {
        val until = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        ZenvolixTheme(ThemeMode.DARK, AccentPreset.EMERALD) { Surface { content() } }
    }

    // Netty's first start in a sandbox loads and instruments a great many classes, which on a busy
    // machine takes longer than compose's waitUntil allows, so this waits in real time, idle.
    private fun awaitReal(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 180_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun screenshot(name: String) {
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun wifiShareStartsFromTheScreenShowingUrlAndPinAndStops() {
        val vm = ToolsViewModel(app)
        show { WifiShareScreen(vm) }
        // The view model's first reads of the stored settings land before the test changes them.
        quiet()
        val port = ServerSocket(0).use { it.localPort }
        compose.onNode(hasSetTextAction()).performTextReplacement("$port")
        vm.setRequirePin(true)
        compose.onNodeWithText("Random").performClick()
        val pin = vm.customPinText.value

        compose.onNodeWithText("Start Server").performClick()
        awaitReal { vm.serverRunning.value && !vm.isWifiToggling.value }
        compose.onNodeWithText("Running").assertExists()
        compose.onNodeWithText(vm.activeUrl.value!!).assertExists()
        assertEquals(pin, vm.activePin.value)
        compose.onNode(hasText(pin) and !hasSetTextAction()).assertExists()
        screenshot("wifi_share")

        compose.onNodeWithText("Stop Server").performClick()
        awaitReal { !vm.serverRunning.value && !vm.isWifiToggling.value }
        compose.onNodeWithText("Stopped").assertExists()
    }

    @Test
    fun iconsSearchFilterEmptyStateAndReset() {
        val vm = ToolsViewModel(app)
        show { IconStudioScreen(vm) }
        compose.waitUntil(10_000) { vm.icons.value.isNotEmpty() && !vm.iconsLoading.value }
        compose.onAllNodesWithText("Top 240").assertCountEquals(5)
        screenshot("icons")

        compose.onNode(hasSetTextAction()).performTextReplacement("maps")
        compose.onNodeWithText("Google Maps").assertExists()
        compose.onNodeWithText("Whatsapp").assertDoesNotExist()

        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNode(hasText("Dev") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Github").assertExists()
        compose.onNodeWithText("Spotify").assertDoesNotExist()

        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.onNodeWithText("No icons found").assertExists()

        // The dock's "All Icons" action.
        vm.setIconCategory("All")
        vm.setIconQuery("")
        compose.onNodeWithText("Calculator").assertExists()
        compose.onNodeWithText("Whatsapp").assertExists()
    }
}
