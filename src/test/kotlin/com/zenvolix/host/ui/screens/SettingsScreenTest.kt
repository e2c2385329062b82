/*
 * Exercises each Settings tab through MainActivity. Every test empties the store and changes some
 * controls. It waits until the preference flow holds the expected value, then starts the activity
 * again and reads the value back from the new view models or the screen. Tabs are picked by their
 * Tab-role pill, sliders are driven through their SetProgress action, and service starts and stops
 * are read from Robolectric's queues on the application. The tall screen qualifier keeps every row
 * visible, since the driver's taps never scroll.
 */
package com.zenvolix.host.ui.screens

import android.view.WindowManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.audio.AudioMatrixService
import com.zenvolix.host.features.battery.BatteryMonitorService
import com.zenvolix.host.features.battery.BatteryRepository
import com.zenvolix.host.features.shell.ShellViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings jobs 1–9, each from MainActivity: set, then read back after the app is reopened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class SettingsScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)

    @After
    fun close() { app.close() }

    /**
     * A Home label whose presence shows that Home has finished loading.
     */
    private val home = "Access & Privileges"

    /** Starts the app (again), past onboarding, and opens Settings from Home's top bar. */
    private fun openSettings(tab: String? = null) {
        app.start()
        app.waitFor(home)
        rule.onNodeWithContentDescription("Settings").performClick()
        // Waiting for the wizard row confirms that Settings is open before a tab is chosen.
        app.waitFor("Open setup wizard")
        tab?.let(::tab)
    }

    // Tab labels repeat as dock and module names; the pill is the one with the Tab role.
    private fun tab(label: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        // Lets the tab change settle before its rows are tapped.
        rule.mainClock.advanceTimeBy(600)
    }

    /**
     * Polls the flow's current value until it equals expected, failing once the driver's 20-second
     * limit passes.
     */
    private fun <T> stored(flow: Flow<T>, expected: T) = app.waitUntil { runBlocking { flow.first() } == expected }

    private fun slide(to: Float) {
        // Targets the only node with a SetProgress action, so the open tab must show a single
        // slider; the tests expect a value past the range to end at the range's limit.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        rule.mainClock.advanceTimeBy(300)
    }

    /**
     * Each nextStartedService call removes one queued intent and generateSequence stops at the
     * first null, so one call empties the queue and returns the class names of every start since
     * the last drain.
     */
    private fun startedServices(): List<String?> = generateSequence { shadowOf(app.app).nextStartedService }
        .map { it.component?.className }.toList()

    @Test
    fun generalThemeAccentScreenAwakeAndDeviceName() {
        app.freshStore(onboardingDone = true)
        openSettings()
        // A fresh store shows the default device name that AppPreferences computes.
        assertTrue(app.shown(AppPreferences.defaultDeviceName()))
        app.tap("Dark")
        app.tap(AccentPreset.OCEAN.label)
        app.tap("Keep screen awake")
        stored(app.prefs.keepScreenAwakeFlow, true)
        app.screenshot("settings-general")

        openSettings()
        // After the restart, the new MainViewModel must load the dark mode and the Ocean accent
        // from the store.
        app.waitUntil { app.viewModel.themeMode.value == ThemeMode.DARK && app.viewModel.accentPreset.value == AccentPreset.OCEAN }
        // Infix and binds tighter than !=, so the keep-awake flag's bit on the restarted window is
        // compared with zero.
        app.waitUntil { app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    }

    @Test
    fun modulesTurnOffWithTheirServiceAndPinAtMostFour() {
        app.freshStore(onboardingDone = true)
        openSettings("Modules")
        app.tap(StudioRoute.BATTERY.subtitle)
        // Switching Battery off must stop its monitor service, which appears as the next
        // stopped-service intent.
        app.waitUntil { shadowOf(app.app).nextStoppedService?.component?.className == BatteryMonitorService::class.java.name }
        stored(app.prefs.enabledModulesFlow, AppPreferences.DEFAULT_ENABLED_MODULES - "battery")

        // Four are pinned at first, so Audio is refused until Home is unpinned.
        val audioPin = { rule.onAllNodesWithText("Audio").onLast().performClick() }
        audioPin()
        app.tap(StudioRoute.HOST.label)
        // Tapping Home's pin unpins it and leaves the other three in their order.
        stored(app.prefs.pinnedRoutesFlow, listOf("files", "explore", "shell"))
        audioPin()
        stored(app.prefs.pinnedRoutesFlow, listOf("files", "explore", "shell", "audio"))

        openSettings("Modules")
        // The count text confirms the restored pins on screen as well as in the view model.
        app.waitFor("4 of 4 routes pinned")
        assertEquals(listOf("files", "explore", "shell", "audio"), app.viewModel.pinnedRoutes.value)
    }

    @Test
    fun accessTogglesAndPrivilegeLink() {
        app.freshStore(onboardingDone = true)
        openSettings("Access")
        app.tap("Auto-toggle accessibility")
        app.tap("Auto-switch keyboard")
        stored(app.prefs.autoSwitchImeFlow, true)
        app.tap("Privilege & permissions")
        app.waitFor("System Permissions")

        openSettings()
        app.waitUntil { app.viewModel.autoToggleAccessibility.value && app.viewModel.autoSwitchIme.value }
    }

    @Test
    fun trustedDevicesOpensTheSignInSheet() {
        app.freshStore(onboardingDone = true)
        openSettings("Zenvolix")
        app.tap("Trusted devices")
        app.waitFor("Continue with Google")
    }

    @Test
    fun filesSwitchesAndEditorFontSizeWithinTenToTwentyTwo() {
        app.freshStore(onboardingDone = true)
        openSettings("Files")
        app.tap("Show hidden files")
        app.tap("Confirm delete")
        // 18 lies inside the 10 to 22 range and is stored as it is.
        slide(18f)
        stored(app.prefs.filesEditorFontSizeFlow, 18)
        // 30 lies above the top, so the stored size becomes 22.
        slide(30f)
        stored(app.prefs.filesEditorFontSizeFlow, 22)

        openSettings("Files")
        app.waitFor("22 sp")
        // Show hidden starts off and Confirm delete starts on, so one tap on each leaves these
        // values.
        app.waitUntil { app.viewModel.filesShowHidden.value && !app.viewModel.filesConfirmDelete.value }
    }

    @Test
    fun batteryOpensOnItsTabAndStoresThresholdCellsUnitMonitorAndGrant() {
        app.freshStore(onboardingDone = true)
        app.start()
        app.waitFor(home)
        // Opened from the Battery route, Settings starts on the Battery tab.
        rule.onAllNodesWithText("Battery").onLast().performClick()
        // Health marks the Battery screen; its own Settings icon then opens Settings on the
        // Battery tab, which the Thermal alert row confirms.
        app.waitFor("Health")
        rule.onNodeWithContentDescription("Settings").performClick()
        app.waitFor("Thermal alert")

        slide(45f)
        stored(app.prefs.batteryThermalThresholdFlow, 45f)
        slide(60f)
        // 60 exceeds the threshold slider's top and is stored as 52, the value shown after the
        // restart.
        stored(app.prefs.batteryThermalThresholdFlow, 52f)
        val repo = BatteryRepository.getInstance(app.app)
        app.tap("Dual-cell mode")
        app.tap("mA")
        // The mA segment must set the repository's unit mode to 1 alongside dual-cell mode.
        app.waitUntil { repo.isDualCellModeEnabled && repo.currentUnitMode == 1 }
        // Called only to empty the queue, so the check below sees just the start caused by the
        // monitor switch.
        startedServices()
        app.tap("Battery monitor")
        assertTrue(BatteryMonitorService::class.java.name in startedServices())
        // With no ADB connection the grant runs and reports why it couldn't.
        app.tap("Grant")
        app.waitUntil { app.viewModel(ShellViewModel::class.java).toastMessage.value != null }

        openSettings("Battery")
        app.waitFor("52 °C")
    }

    @Test
    fun audioServiceAndExploreLaunchThroughAdb() {
        app.freshStore(onboardingDone = true)
        openSettings("Audio")
        // Empties the started-service queue before the switch, as in the Battery test.
        startedServices()
        app.tap("Audio matrix service")
        assertTrue(AudioMatrixService::class.java.name in startedServices())
        tab("Explore")
        app.tap("Launch through ADB")
        stored(app.prefs.exploreDefaultAdbFlow, true)

        openSettings()
        app.waitUntil { app.viewModel.exploreDefaultAdb.value }
    }

    @Test
    fun wifiSwitchesPortAndCustomPin() {
        app.freshStore(onboardingDone = true)
        openSettings("Wi-Fi")
        app.tap("Allow uploads")
        app.tap("Require PIN")
        // The port field is the first editable node and the PIN field the second.
        val port = rule.onAllNodes(hasSetTextAction())[0]
        val pin = rule.onAllNodes(hasSetTextAction())[1]
        port.performTextReplacement("80")
        rule.onNodeWithContentDescription("Save Port").performClick()
        // A port of 80 is stored as 1024, and the field then shows 1024.
        stored(app.prefs.wifiPortFlow, 1024)
        app.waitFor("1024")
        port.performTextReplacement("8081")
        rule.onNodeWithContentDescription("Save Port").performClick()
        stored(app.prefs.wifiPortFlow, 8081)
        // Letters are dropped and the digits are cut to eight, so 12ab345678901 is stored as
        // 12345678.
        pin.performTextReplacement("12ab345678901")
        rule.onNodeWithContentDescription("Save Custom PIN").performClick()
        stored(app.prefs.wifiCustomPinFlow, "12345678")

        openSettings("Wi-Fi")
        app.waitFor("8081")
        // Allow uploads starts on, so one tap leaves it off, while Require PIN ends on.
        app.waitUntil { !app.viewModel.wifiAllowUploads.value && app.viewModel.wifiRequirePin.value }
    }

    @Test
    fun setupWizardRunsOnboardingAgainUntilOpenHome() {
        app.freshStore(onboardingDone = true)
        openSettings()
        app.tap("Open setup wizard")
        // Opened from Settings, the wizard starts again at step 1 of 12 even though onboarding is
        // stored as done.
        app.waitFor("Step 1 of 12")
        app.tap("Get started")
        repeat(10) { app.tap("Next") }
        app.tap("Open Home")
        // onOpenHome closes the forced run on Home, not on the Settings it was opened from.
        app.waitFor(home)
    }
}
