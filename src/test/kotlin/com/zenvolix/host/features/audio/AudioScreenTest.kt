package com.zenvolix.host.features.audio

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.Surface
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.audio.ui.AudioScreen
import com.zenvolix.host.ui.theme.ZenvolixTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Audio screen on its own until the app root routes to it; the devices are the shadow's. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule's ComponentActivity isn't in the app's manifest, so the package manager is
    // told about it first; the devices are in place before the view model reads them.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            newAppProcess()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            val audio = shadowOf(app.getSystemService(AudioManager::class.java))
            audio.setOutputDevices(listOf(device(1, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
            audio.setInputDevices(listOf(device(20, AudioDeviceInfo.TYPE_BUILTIN_MIC, input = true)))
        }
    }).around(compose)

    private fun show(vm: AudioViewModel, onNavigateToTerminal: () -> Unit = {}) = compose.setContent {
        ZenvolixTheme(ThemeMode.LIGHT, AccentPreset.EMERALD) { Surface { AudioScreen(vm, onNavigateToTerminal = onNavigateToTerminal) } }
    }

    @Test
    fun tappingAnOutputLocksItWithoutTheServiceRunningAndTheHeroShowsIt() {
        val vm = AudioViewModel(app)
        show(vm)
        compose.onNodeWithText("Phone Speaker").performClick()
        compose.waitForIdle()

        val start = shadowOf(app).nextStartedService
        assertEquals(AudioMatrixService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(AudioMatrixService::class.java, start).create()
        compose.onNodeWithText("Audio Matrix Locked").assertExists()
        assertEquals("Phone Speaker", vm.lockedOutput.value?.name)
        // The hero card's output tile and the list's tile.
        compose.onAllNodesWithText("Phone Speaker").assertCountEquals(2)

        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/screenshots").mkdirs()
        File("target/screenshots/audio-locked-output.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        service.destroy()
    }

    @Test
    fun advancedModeWithoutAdbOffersTheTerminal() {
        val vm = AudioViewModel(app)
        var openedTerminal = false
        show(vm) { openedTerminal = true }
        compose.onNodeWithText("System Force (ADB)").performClick()
        compose.onNodeWithText("Wireless ADB Required").assertExists()

        compose.onNodeWithText("Open ADB & Audio Lab →").performClick()
        assertTrue(openedTerminal)
        assertFalse(vm.requiresAdbDialog.value)
        assertEquals(RoutingMode.STANDARD, vm.activeMode.value)
    }
}
