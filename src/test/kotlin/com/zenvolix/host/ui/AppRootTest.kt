package com.zenvolix.host.ui

import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The root's jobs, each run from MainActivity once onboarding is done. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRootTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The shared waits: they drive the clock and the main looper a frame at a time.
    private val driver = StudioAppDriver(rule)

    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun startAtHome() {
        // The status dots pulse forever, so Compose is never idle on its own: the clock is driven
        // by hand and each wait advances it a frame at a time.
        rule.mainClock.autoAdvance = false
        vm.markOnboardingCompleted()
        // Preferences outlive a test within the class: each test starts with the default modules.
        vm.setEnabledModules(AppPreferences.DEFAULT_ENABLED_MODULES)
        driver.waitFor("Search")
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun navigateOpensRoutesAndBackReturns() {
        rule.onNodeWithText("Access & Privileges").performClick()
        driver.waitFor("Self-Grant")
        rule.onNodeWithContentDescription("Settings").performClick()
        driver.waitFor("Back")
        back()
        driver.waitFor("Self-Grant")
        back()
        driver.waitFor("Search")
        // Back closes the Files menu before it leaves Files.
        rule.onAllNodesWithText("Files").onLast().performClick()
        driver.waitFor("New")
        rule.onNodeWithText("New").performClick()
        driver.waitFor("New Folder")
        back()
        driver.waitUntil { !driver.shown("New Folder") && driver.shown("Sort") }
        back()
        driver.waitFor("Search")
        // A route whose module is switched off sends you Home.
        rule.onAllNodesWithText("Battery").onLast().performClick()
        driver.waitFor("Health")
        vm.setModuleEnabled("battery", false)
        driver.waitFor("Search")
    }

    @Test
    fun dockActionsCallWhatTheyName() {
        rule.onNodeWithText("Access").performClick()
        driver.waitFor("Self-Grant")
        // The top bar's refresh re-reads the permissions, its spinner on for a moment.
        ShadowSettings.setCanDrawOverlays(true)
        rule.onNodeWithContentDescription("Refresh permissions").performClick()
        val spinning = { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty() }
        driver.waitUntil { spinning() && vm.permissions.value.overlayEnabled }
        driver.waitUntil { !spinning() }
        vm.setModuleEnabled("shell", false)
        rule.onNodeWithText("Terminal").performClick()
        driver.waitFor("Pair Code")
        driver.waitUntil { "shell" in vm.enabledModules.value }
    }

    @Test
    fun moduleSwitcherNavigatesAndManagesModules() {
        rule.onNodeWithContentDescription("Modules").performClick()
        driver.waitFor("Manage")
        // The subtitle is the sheet's own (Home names Access differently).
        rule.onNodeWithText("Permissions & ADB grant").performClick()
        driver.waitFor("Self-Grant")
        rule.onNodeWithContentDescription("Modules").performClick()
        driver.waitFor("Manage")
        rule.onNodeWithText("Manage").performClick()
        driver.waitFor("Back")
    }

    @Test
    fun spotlightFindsModulesAndRunsPrefixedCommands() {
        rule.onNodeWithText("Search").performClick()
        driver.waitFor("Quick Spotlight")
        rule.onNodeWithText("Search apps, activities, modules, or `> cmd`").performTextInput("ADB echo spotlight")
        // The prefix is matched in any case and stripped; the command keeps its own case.
        driver.waitFor("echo spotlight")
        rule.onNodeWithText("Run in ADB Terminal").performClick()
        driver.waitFor("Pair Code")
        val shell = ViewModelProvider(rule.activity)[ShellViewModel::class.java]
        driver.waitUntil { shell.terminalLines.value.any { "echo spotlight" in it.toString() } }
    }

    @Test
    fun homeDashboardShowsLiveValuesAndNavigates() {
        val storage = vm.storageSnapshot.value
        driver.waitFor(vm.deviceName.value)
        driver.waitFor("${vm.permissions.value.grantedCount}/5 Ready")
        driver.waitFor("${String.format(Locale.US, "%.0f", storage.freeGb)} GB")
        driver.waitUntil { driver.shown("${vm.liveBattery.value.batteryPercent}%") }
        rule.onNodeWithText("Storage").performClick()
        // The Files dock offers the grant flow, or sorting once all-files access is held.
        driver.waitUntil { driver.shown("Allow Files") || driver.shown("Sort") }
    }

    @Test
    fun keepScreenAwakeIsAppliedToTheWindow() {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        fun kept() = rule.activity.window.attributes.flags and flag != 0
        assertEquals(false, kept())
        vm.setKeepScreenAwake(true)
        driver.waitUntil { kept() }
        vm.setKeepScreenAwake(false)
        driver.waitUntil { !kept() }
        assertTrue(!kept())
    }
}
