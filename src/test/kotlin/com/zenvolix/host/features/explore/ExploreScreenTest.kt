package com.zenvolix.host.features.explore

import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.core.adb.waitFor
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.features.explore.ui.ExploreScreen
import com.zenvolix.host.ui.theme.ZenvolixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExploreScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            newAppProcess()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            installApp(
                app, "com.example.notes", "Beta Notes", listOf("MainActivity", "HiddenDebugActivity"),
                permissions = mapOf("android.permission.INTERNET" to true), signed = true,
            )
            installApp(app, "com.example.alpha", "alpha camera", listOf("CaptureActivity"), system = true)
        }
    }).around(compose)

    private lateinit var clipboard: ClipboardManager

    private fun show(): ExploreViewModel {
        val vm = ExploreViewModel(compose.activity.application)
        compose.setContent {
            clipboard = LocalClipboardManager.current
            ZenvolixTheme { ExploreScreen(vm) }
        }
        until { vm.index.value.apps.isNotEmpty() }
        return vm
    }

    /** The view model works on IO threads in real time, which the compose clock doesn't wait for. */
    private fun until(done: () -> Boolean) = waitFor { compose.waitForIdle(); done() }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun segmentsAndSearchFilterTheIndex() {
        val vm = show()
        until { shows("Beta Notes") }
        assertFalse(shows("alpha camera"))

        // The dock sets the segment.
        vm.setSegment(ExploreSegment.SYSTEM)
        until { shows("alpha camera") && !shows("Beta Notes") }

        vm.setSegment(ExploreSegment.ACTIVITIES)
        until { shows("CaptureActivity") && shows("HiddenDebugActivity") }
        compose.onNode(hasSetTextAction()).performTextInput("com.example.alpha")
        until { !shows("HiddenDebugActivity") }

        vm.setSegment(ExploreSegment.APPS)
        compose.onNode(hasSetTextAction()).performTextReplacement("BETA")
        until { shows("Beta Notes") }
    }

    @Test
    fun appDetailShowsTheInspectionAndCopiesAndSharesTheManifest() {
        val vm = show()
        compose.onNodeWithText("Beta Notes").performClick()
        until { shows("Full Internet Access") }
        compose.onNodeWithText("SHA-256").performScrollTo()
        until { shows("O=Example,CN=Zenvolix Test") }

        compose.onNodeWithText("Copy XML").performScrollTo().performClick()
        assertEquals(vm.selectedAppDetail.value!!.manifestXml, clipboard.getText()!!.text)

        compose.onNodeWithText("Share XML").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(vm.selectedAppDetail.value!!.manifestXml,
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun launchFollowsTheLaunchThroughAdbByDefaultSetting() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            AppPreferences(app).setExploreDefaultAdb(true)
            AdbEngine.getInstance(app).connectAuto("127.0.0.1", 37150)
        }
        val vm = show()
        until { vm.defaultAdbLaunch.value }
        vm.setSegment(ExploreSegment.ACTIVITIES)
        compose.onNodeWithText("HiddenDebugActivity").performClick()
        compose.onNodeWithText("Launch").performClick()

        // Launch went to ADB, not to startActivity. This machine plays the device and has no `am`;
        // its shell's complaint carries no "Error:" line, so the view model reports the launch.
        until { ShadowToast.getTextOfLatestToast() == "Launched via ADB" }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
