/*
 * Drives the Access route inside MainActivity, starting from a fresh app process with overlays
 * denied and onboarding marked done before the activity launches. Each test changes Robolectric's
 * shadow settings, power manager or granted permissions. The rows then pick up the change through
 * pull-to-refresh, the permission watcher, a tap or a pause and resume. Results are read from the
 * rows, toasts, started activities, the ADB shell view model and stored preferences.
 */
package com.zenvolix.host.ui.screens

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.ui.MainActivity
import com.zenvolix.host.ui.MainViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The Access route as the app shows it: MainActivity, past onboarding, opened from the dock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AccessHubScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain runs the setup before the compose rule launches MainActivity, so the activity
     * first sees a reset process, denied overlays and finished onboarding. Separate rule fields
     * would leave that order unfixed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            newAppProcess()
            ShadowSettings.setCanDrawOverlays(false)
            runBlocking { AppPreferences(app).setOnboardingCompleted(true) }
        }
    }).around(compose)

    private fun openAccess() {
        compose.onNodeWithText("Access").performClick()
        compose.waitForIdle()
    }

    /**
     * The compose rule searches the merged tree by default, so this matches the one row node that
     * carries both its title and its state label.
     */
    private fun row(title: String, state: String) = compose.onNode(hasText(title) and hasText(state))

    private fun pullToRefresh() {
        // Swipes 900 px down from the header's top edge, which is enough to trigger a refresh.
        compose.onNodeWithText("Access & Permissions").performTouchInput { swipeDown(startY = top, endY = top + 900f) }
        compose.waitForIdle()
    }

    /** Lets the main looper's clock run, so the 350 ms watcher and view-model work proceed. */
    private fun runUntil(done: () -> Boolean) {
        // The deadline is 15 s of wall time. Each pass runs 100 ms of looper time and sleeps 20 ms
        // so that background threads can post their results.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun progressCountsGrantedStepsAndPullToRefreshRereadsThem() {
        openAccess()
        // Robolectric's defaults: notifications on and all-files access allowed.
        compose.onNodeWithText("2 of 6 capabilities ready").assertExists()
        // The other four rows start at Grant, since the rule's setup denies overlays and battery
        // optimisation is not yet ignored.
        row("Notifications", "Ready").assertExists()
        row("Display Over Other Apps", "Grant").assertExists()
        row("Unrestricted Battery", "Grant").assertExists()

        ShadowSettings.setCanDrawOverlays(true)
        // Both changes are made behind the screen, so the count stays at 2 until the pull below
        // re-reads it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        pullToRefresh()

        compose.onNodeWithText("4 of 6 capabilities ready").assertExists()
        row("Display Over Other Apps", "Ready").assertExists()
        row("Unrestricted Battery", "Ready").assertExists()
    }

    @Test
    fun aDeniedRowIsWatchedUntilGrantedAndTheAppComesBack() {
        openAccess()
        row("Display Over Other Apps", "Grant").performClick()
        // Tapping Grant records the row's type as the pending return and opens the system overlay
        // screen.
        assertEquals(PermissionType.OVERLAY, PermissionMonitor.pendingReturnType)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // Granted in Settings while the watcher polls: it refreshes the rows and brings the app back.
        ShadowSettings.setCanDrawOverlays(true)
        // peek leaves the start queued, so the next line can take it and check its class.
        runUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        compose.waitForIdle()
        row("Display Over Other Apps", "Ready").assertExists()
        assertNull(PermissionMonitor.pendingReturnType)

        // Left denied: coming back to the app clears the pending type and stops the watcher.
        row("Unrestricted Battery", "Grant").performClick()
        assertEquals(PermissionType.BATTERY, PermissionMonitor.pendingReturnType)
        // Going to CREATED and back to RESUMED acts as leaving the app and returning. The resume
        // path is what clears the pending type here.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertNull(PermissionMonitor.pendingReturnType)
    }

    @Test
    fun selfGrantGoesThroughTheTerminalWhenConnectedAndOpensItOtherwise() {
        val shell = ViewModelProvider(compose.activity)[ShellViewModel::class.java]
        // Connected over loopback before the route opens, so Self-Grant finds ADB already
        // connected.
        shell.connectAuto("127.0.0.1", 37120)
        runUntil { shell.status.value.state == AdbConnectionState.CONNECTED }
        openAccess()
        compose.onNodeWithText("Self-Grant Now").performClick()
        runUntil { shell.toastMessage.value != null }
        // The stand-in device is this machine, which has no package manager: `pm` is what fails.
        assertTrue(shell.toastMessage.value!!, shell.toastMessage.value!!.contains("pm"))

        // Disconnecting the shared engine puts the route on its offline branch, where the button
        // opens the Terminal instead of granting.
        runBlocking { AdbEngine.getInstance(app).disconnect() }
        compose.onNodeWithText("Open Terminal ADB").performClick()
        compose.waitForIdle()
        // Opening the Terminal also switches the shell module on.
        assertTrue("shell" in ViewModelProvider(compose.activity)[MainViewModel::class.java].enabledModules.value)
        compose.onNodeWithText("ADB Offline").assertExists()
    }

    @Test
    fun accessibilityRowTogglesDirectlyWithSecureSettingsAndOpensSettingsWhenThatFails() {
        openAccess()
        // Granted after the rows were first read. The pull lets the row see the grant, so the tap
        // toggles the service directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        pullToRefresh()
        row("Accessibility Service", "Grant").performClick()
        compose.waitForIdle()
        row("Accessibility Service", "Ready").assertExists()
        assertTrue(
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .contains("RemoteControlAccessibilityService")
        )
        // null means no settings screen was opened on the direct path.
        assertNull(shadowOf(app).nextStartedActivity)

        // Revoked since the rows were read: the direct toggle fails and the system screen opens.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        row("Accessibility Service", "Ready").performClick()
        compose.waitForIdle()
        assertEquals("Opening Accessibility settings", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun theTwoSwitchesStoreTheirSettings() {
        val prefs = AppPreferences(app)
        // Both flows are read before tapping, so the expected values are the opposites of what was
        // stored, whatever the defaults are.
        val before = runBlocking { prefs.autoToggleAccessibilityFlow.first() to prefs.autoSwitchImeFlow.first() }
        openAccess()
        // The check below only needs both values flipped, so it does not matter which switch comes
        // first.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // Polled rather than asserted once: both flows are read again on each pass until both
        // values have flipped or the 15 s deadline fails the test.
        runUntil {
            runBlocking { prefs.autoToggleAccessibilityFlow.first() to prefs.autoSwitchImeFlow.first() } ==
                (!before.first to !before.second)
        }
    }
}
