/*
 * Drives the first-run onboarding pager through MainActivity with StudioAppDriver, which starts
 * the activity on an emptied store and moves the Compose clock by hand. One test walks every page,
 * flipping a switch on several of them. It then reads the stored preferences back and steps back
 * to the sign-in page. The other test finishes the wizard and checks that the stored completion
 * flag sends the next start straight to Home.
 */
package com.zenvolix.host.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Onboarding jobs 10 and 11 from MainActivity on a first run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OnboardingScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)

    @After
    fun close() { app.close() }

    private fun next(title: String) {
        app.tap("Next")
        app.waitFor(title)
    }

    @Test
    fun firstRunWalksThePagesAndStoresTheirSwitches() {
        // Clearing the store and leaving the flag unset is what makes start() open onboarding
        // instead of Home.
        app.freshStore(onboardingDone = false)
        app.start()
        app.waitFor("Welcome to Zenvolix Host")
        app.tap("Get started")
        app.waitFor("Make it yours")
        // Back from the second page must return to the welcome page before the walk goes on.
        app.tap("Back")
        app.waitFor("Welcome to Zenvolix Host")
        app.tap("Get started")
        app.tap("Dark")
        app.screenshot("onboarding-theme")
        next("Choose your modules")
        // Tapping the Audio row's subtitle switches that module off, which the enabled-modules
        // check below expects.
        app.tap(StudioRoute.AUDIO.subtitle)
        next("Stay informed")
        next("Sign in so your other devices can find and control this host.")
        next("Browse storage, edit text and zip folders.")
        app.tap("Show hidden files")
        next("Terminal")
        app.tap("Auto-toggle accessibility")
        next("Live wattage, charging sessions and health.")
        next("Route input and output between your devices.")
        next("Open your files to browsers on the same network.")
        app.tap("Require PIN")
        next("Apps and their hidden activities, launched your way.")
        app.tap("Launch through ADB")
        next("You're all set")

        val prefs = app.prefs
        // The switch set last is awaited first, because stores are written on IO threads; the
        // other values are then read once.
        app.waitUntil { runBlocking { prefs.exploreDefaultAdbFlow.first() } }
        runBlocking {
            assertEquals(ThemeMode.DARK, prefs.themeModeFlow.first())
            assertEquals(AppPreferences.DEFAULT_ENABLED_MODULES - "audio", prefs.enabledModulesFlow.first())
            assertTrue(prefs.filesShowHiddenFlow.first() && prefs.autoToggleAccessibilityFlow.first() && prefs.wifiRequirePinFlow.first())
        }
        // Back to the Zenvolix page: its sign-in opens the app's auth sheet.
        repeat(7) { app.tap("Back") }
        app.tap("Sign in")
        app.waitFor("Continue with Google")
    }

    @Test
    fun finishingShowsHomeAndTheNextStartGoesStraightThere() {
        app.freshStore(onboardingDone = false)
        app.start()
        app.waitFor("Welcome to Zenvolix Host")
        app.tap("Get started")
        // Get started lands on page 2 of 12, so ten Next taps reach the last page, which holds
        // Open Home.
        repeat(10) { app.tap("Next") }
        app.tap("Open Home")
        app.waitFor("Access & Privileges")
        assertTrue(runBlocking { app.prefs.onboardingCompletedFlow.first() })

        // A second start on the same store must skip onboarding and open Home directly.
        app.start()
        app.waitFor("Access & Privileges")
    }
}
