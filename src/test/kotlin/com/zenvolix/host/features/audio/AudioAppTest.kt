package com.zenvolix.host.features.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/** Audio jobs 1–8, each from MainActivity on devices played by AudioManager's shadow. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class AudioAppTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    // The AudioManager that plays the devices.
    private val am get() = app.app.getSystemService(AudioManager::class.java)!!
    private var service: ServiceController<AudioMatrixService>? = null

    // The phone's own devices plus one Bluetooth headset whose output shows up twice (A2DP and SCO)
    // at one address, as real headsets do.
    private val earpiece = device(1, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val speaker = device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val budsA2dp = device(10, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Pixel Buds", BUDS)
    private val budsSco = device(11, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Pixel Buds", BUDS)
    private val mic = device(20, AudioDeviceInfo.TYPE_BUILTIN_MIC, input = true)
    private val budsMic = device(21, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Pixel Buds", BUDS, input = true)

    @After
    fun close() {
        service?.destroy()
        app.close()
        ShadowAudioRecord.clearSource()
    }

    /** A fresh store and the devices in place, then Audio from Home. */
    private fun open() {
        app.freshStore(onboardingDone = true)
        shadowOf(am).setOutputDevices(listOf(earpiece, speaker, budsA2dp, budsSco))
        shadowOf(am).setInputDevices(listOf(mic, budsMic))
        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker, budsSco))
        app.start()
        app.waitFor("Access & Privileges")
        rule.onAllNodesWithText("Audio").onLast().performClick()
        app.waitFor("Output Route")
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    // Labels such as "Reset" and "Test Mic" stand both in the screen and the dock: either runs it.
    private fun press(label: String) {
        rule.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    /** Runs the service the screen asked for, as Android would. */
    private fun startService() {
        val intent: Intent = shadowOf(app.app).nextStartedService
        assertEquals(AudioMatrixService::class.java.name, intent.component?.className)
        service = Robolectric.buildService(AudioMatrixService::class.java, intent).create()
    }

    private val vm get() = app.viewModel(AudioViewModel::class.java)

    @Test
    fun listsMergeByAddressAndFollowTheDevices() {
        open()
        assertTrue(app.shown("Earpiece") && app.shown("Phone Speaker") && app.shown("Phone Mic") && app.shown("3 endpoints"))
        // The headset's A2DP and SCO outputs are one row; its microphone is the other.
        assertEquals(2, count("Pixel Buds"))

        val usb = device(30, AudioDeviceInfo.TYPE_USB_HEADSET, "USB-C Headset")
        shadowOf(am).addOutputDevice(usb, true)
        app.waitFor("4 endpoints")
        assertTrue(app.shown("USB-C Headset"))
        shadowOf(am).removeOutputDevice(usb, true)
        app.waitUntil { !app.shown("USB-C Headset") }

        shadowOf(am).setInputDevices(listOf(mic))
        rule.onNodeWithContentDescription("Refresh audio devices").performClick()
        app.waitUntil { count("Pixel Buds") == 1 }
    }

    @Test
    fun lockedOutputAndInputRouteThroughTheServiceUntilReset() {
        open()
        app.tap("Phone Speaker")
        startService()
        app.waitFor("Audio Matrix Locked")
        // The hero card's output tile and the list's tile.
        app.waitUntil { count("Phone Speaker") == 2 }
        app.waitUntil { am.communicationDevice?.id == speaker.id }

        // The input lock applies once something records: the phone mic goes through the earpiece.
        app.tap("Phone Mic")
        val capture = shadowOf(am).createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, app.app.packageName)
        shadowOf(am).setActiveRecordingConfigurations(listOf(capture), true)
        app.waitUntil { count("Phone Mic") == 2 && am.mode == AudioManager.MODE_IN_COMMUNICATION }
        assertEquals(earpiece.id, am.communicationDevice?.id)
        app.screenshot("audio-locked-output")
        // A microphone plugged in during the capture enforces the input again; the capture's end
        // still restores the mode from before it.
        shadowOf(am).addInputDevice(device(22, AudioDeviceInfo.TYPE_USB_HEADSET, "USB Mic", input = true), true)
        shadowOf(am).setActiveRecordingConfigurations(emptyList(), true)
        app.waitUntil { am.mode == AudioManager.MODE_NORMAL }

        press("Reset")
        assertEquals(AudioMatrixService::class.java.name, shadowOf(app.app).nextStoppedService.component?.className)
        service!!.destroy()
        service = null
        app.waitUntil { count("Phone Speaker") == 1 && count("Phone Mic") == 1 && app.shown("System Default Routing") }
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertNull(AudioMatrixService.activeRepository)
    }

    @Test
    fun closingTheScreenWhileTheServiceRunsLeavesOnlyTheServiceWatchingDevices() {
        open()
        app.tap("Phone Speaker")
        startService()
        app.waitFor("Audio Matrix Locked")
        app.close()
        val callbacks = ReflectionHelpers.getField<Set<AudioDeviceCallback>>(shadowOf(am), "audioDeviceCallbacks")
        assertEquals(setOf(AudioMatrixService.activeRepository!!.deviceCallback), callbacks)
    }

    @Test
    fun advancedModeOffersTheTerminalWithoutAdbAndSendsTheAudioCliWithIt() {
        open()
        app.tap("System Force (ADB)")
        app.waitFor("Wireless ADB Required")
        app.tap("Open ADB & Audio Lab →")
        app.waitFor("Pair Code")
        assertEquals(RoutingMode.STANDARD, vm.activeMode.value)

        runBlocking { AdbEngine.getInstance(app.app).connectAuto("127.0.0.1", 37120) }
        press("Home")
        rule.onAllNodesWithText("Audio").onLast().performClick()
        app.waitFor("Output Route")
        app.tap("System Force (ADB)")
        app.waitFor(RoutingMode.ADVANCED.summary)
        app.tap("Phone Speaker")
        startService()
        // The stand-in device is this machine, which has no app_process: its shell's answer shows
        // the CLI command went over ADB, and the failure comes back as the routing error.
        app.waitUntil { rule.onAllNodesWithText("app_process", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.shown("Routing attention"))
        runBlocking { AdbEngine.getInstance(app.app).disconnect() }
    }

    @Test
    fun presetsLockTheirDeviceTypes() {
        open()
        press("Profiles")
        app.waitFor("Profiles & routing")
        assertTrue(listOf("Meeting", "Gaming", "Studio Mic", "Music").all(app::shown))
        app.tap("Meeting")
        // Bluetooth output and microphone: the hero's two tiles and the list's two rows.
        app.waitUntil { count("Pixel Buds") == 4 }
        assertEquals("Meeting", vm.activeProfile.value?.name)
    }

    @Test
    fun enabledRuleAppliesItsProfileWhenItsDeviceConnects() {
        open()
        press("Profiles")
        app.tap("Rules")
        app.tap("Add rule")
        app.waitFor("New rule")
        app.tap("Headphones plugged in")
        app.tap("Music")
        app.tap("Add")
        app.waitFor("Activates \"Music\"")

        val headphones = device(40, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "h2w")
        rule.onNode(isToggleable()).performClick()
        shadowOf(am).addOutputDevice(headphones, true)
        app.waitFor("Wired Earphones")
        assertEquals(1, count("Wired Earphones"))

        rule.onNode(isToggleable()).performClick()
        shadowOf(am).removeOutputDevice(headphones, true)
        shadowOf(am).addOutputDevice(headphones, true)
        app.waitUntil { count("Wired Earphones") == 2 }
        assertEquals("Music", vm.activeProfile.value?.name)

        rule.onNodeWithContentDescription("Delete rule").performClick()
        app.waitFor("No automation rules")
    }

    @Test
    fun micTestAsksForRecordAudioThenMovesTheMeter() {
        open()
        press("Test Mic")
        val activity = app.window.context as Activity
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        assertFalse(vm.isTestingMic.value)

        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A steady ±4500 signal: half of full scale on the meter.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) buffer[offset + i] = if (i % 2 == 0) 4500 else -4500
                return size
            }
        })
        press("Test Mic")
        app.waitUntil { vm.micLevel.value > 0f && app.shown("Stop Test") }
        assertEquals(0.5f, vm.micLevel.value, 0.01f)
        press("Stop Test")
        app.waitUntil { app.shown("Test Mic") && vm.micLevel.value == 0f }

        // A test stopped while its first read still blocks, then started again: that read's end
        // leaves the new test running.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (entered.count == 1L) entered.countDown().also { release.await() }
                return size
            }
        })
        press("Test Mic")
        assertTrue(entered.await(20, TimeUnit.SECONDS))
        press("Stop Test")
        press("Test Mic")
        app.waitFor("Stop Test")
        release.countDown()
        Thread.sleep(500)
        app.waitUntil { true }
        assertTrue(vm.isTestingMic.value && app.shown("Stop Test"))
        press("Stop Test")
    }

    // Robolectric freezes on a text field in a dialog wider than 320dp (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h2000dp-xhdpi")
    fun renamedDeviceTakesItsOwnNameBackWhenBlank() {
        open()
        // The headset's output (third row) is renamed; its microphone, an input, keeps its name.
        rename(index = 2, to = "Desk Buds")
        app.waitUntil { count("Desk Buds") == 1 && count("Pixel Buds") == 1 }
        rename(index = 2, to = "  ")
        app.waitUntil { count("Desk Buds") == 0 && count("Pixel Buds") == 2 }
    }

    private fun rename(index: Int, to: String) {
        rule.onAllNodesWithContentDescription("Rename device")[index].performClick()
        app.waitFor("Rename Device")
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(to)) }
        app.tap("Save")
    }

    @Test
    fun routingChangesAreLoggedKeepingTheNewest200AndCleared() {
        open()
        app.tap("Phone Speaker")
        press("Profiles")
        app.tap("Log")
        app.waitFor("Phone Speaker set as default output")

        repeat(200) { vm.selectOutput(earpiece.id) }
        assertEquals(200, vm.events.value.size)
        app.waitUntil { !app.shown("Phone Speaker set as default output") }
        app.tap("Clear log")
        app.waitFor("No routing events")
    }
}

internal const val BUDS = "AA:BB:CC:DD:EE:FF"

/** A platform device entry; a blank name is what built-in devices report. */
internal fun device(id: Int, type: Int, name: String = "", address: String = "", input: Boolean = false): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(info, "mPort")
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(port, "mAddress", address)
    // AudioPort roles: 1 is a source (an input), 2 a sink (an output). The builder only
    // knows output types, so an input's framework type is set here.
    ReflectionHelpers.setField(port, "mRole", if (input) 1 else 2)
    if (input) ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    return info
}
