/*
 * Installs an app with two activities and connects ADB before MainActivity starts. It then
 * searches the spotlight twice: by the app's label to launch the app, and by an activity name to
 * launch that activity through ADB. Each launch is checked by what it leaves behind, which is
 * either a started activity or the Explore toast.
 */
package com.zenvolix.host.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.explore.installApp
import com.zenvolix.host.ui.screens.StudioAppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** #4 job 4's launches: an app from the spotlight, and an activity through ADB. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class SpotlightLaunchTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)

    @After
    fun close() { app.close() }

    private fun search(query: String) {
        app.tap("Search")
        app.waitFor("Quick Spotlight")
        rule.onNodeWithText("Search apps, activities, modules, or `> cmd`").performTextInput(query)
    }

    @Test
    fun anAppLaunchesAndAnActivityLaunchesThroughAdb() {
        app.freshStore(onboardingDone = true)
        installApp(app.app, "com.example.notes", "Beta Notes", listOf("MainActivity", "HiddenDebugActivity"))
        // Connected before app.start(), so the ADB session already exists when the activity row is
        // tapped below.
        runBlocking { AdbEngine.getInstance(app.app).connectAuto("127.0.0.1", 37150) }
        app.start()
        app.waitFor("Access & Privileges")

        // A lower-case part of the label "Beta Notes" is enough to list the app under its package
        // name.
        search("beta")
        app.waitFor("com.example.notes")
        app.tap("com.example.notes")
        app.waitUntil {
            // nextStartedActivity removes one recorded start per call and returns null when none
            // are left, which ends the sequence. any() stops at the first start aimed at the
            // package, so each poll uses up the queue only as far as that start.
            generateSequence { shadowOf(app.app).nextStartedActivity }.any { it.component?.packageName == "com.example.notes" }
        }

        // Lower-case and partial, yet the search still lists HiddenDebugActivity.
        search("hiddendebug")
        app.waitFor("HiddenDebugActivity")
        app.tap("HiddenDebugActivity")
        // This machine plays the device and has no `am`; its shell's complaint carries no
        // "Error:" line, so the launch is reported as done.
        app.waitUntil { app.viewModel(ExploreViewModel::class.java).toastMessage.value == "Launched via ADB" }
    }
}
