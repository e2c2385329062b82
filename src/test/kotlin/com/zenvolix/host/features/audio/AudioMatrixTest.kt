package com.zenvolix.host.features.audio

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.core.adb.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioMatrixTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val shadowAm = shadowOf(am)
    private var service: ServiceController<AudioMatrixService>? = null

    // The phone's own devices plus one Bluetooth headset whose output shows up twice (A2DP and SCO)
    // at one address, as real headsets do.
    private val earpiece = device(1, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val speaker = device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val budsA2dp = device(10, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Pixel Buds", BUDS)
    private val budsSco = device(11, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Pixel Buds", BUDS)
    private val mic = device(20, AudioDeviceInfo.TYPE_BUILTIN_MIC, input = true)
    private val budsMic = device(21, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Pixel Buds", BUDS, input = true)

    @Before
    fun devices() {
        newAppProcess()
        shadowAm.setOutputDevices(listOf(earpiece, speaker, budsA2dp, budsSco))
        shadowAm.setInputDevices(listOf(mic, budsMic))
        shadowAm.setAvailableCommunicationDevices(listOf(earpiece, speaker, budsSco))
    }

    @After
    fun stopService() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun listsMergeByAddressAndFollowTheDevices() {
        val vm = AudioViewModel(app)
        assertEquals(listOf("Earpiece", "Phone Speaker", "Pixel Buds"), vm.outputDevices.value.map { it.name })
        assertEquals(listOf(10, 11), vm.outputDevices.value.last().alternativeIds)
        assertEquals(listOf("Phone Mic", "Pixel Buds"), vm.inputDevices.value.map { it.name })

        val usb = device(30, AudioDeviceInfo.TYPE_USB_HEADSET, "USB-C Headset")
        shadowAm.addOutputDevice(usb, true)
        idle()
        assertEquals(listOf("Earpiece", "Phone Speaker", "USB-C Headset", "Pixel Buds"), vm.outputDevices.value.map { it.name })
        shadowAm.removeOutputDevice(usb, true)
        idle()
        assertEquals(3, vm.outputDevices.value.size)

        shadowAm.setInputDevices(listOf(mic))
        vm.refresh()
        idle()
        assertEquals(listOf("Phone Mic"), vm.inputDevices.value.map { it.name })
    }

    @Test
    fun locksStartTheServiceWhichRoutesUntilReset() {
        val vm = AudioViewModel(app)
        vm.selectOutput(speaker.id)
        startService()
        assertTrue(AudioMatrixService.isServiceRunning().value)
        assertEquals(speaker.id, am.communicationDevice?.id)

        // The input lock applies once something records: the phone mic goes through the earpiece.
        vm.selectInput(mic.id)
        val capture = shadowAm.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, app.packageName)
        shadowAm.setActiveRecordingConfigurations(listOf(capture), true)
        idle()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertEquals(earpiece.id, am.communicationDevice?.id)
        assertEquals("Phone Mic", vm.lockedInput.value?.name)

        vm.resetToDefault()
        assertNull(vm.lockedOutput.value)
        assertNull(vm.lockedInput.value)
        assertEquals(AudioMatrixService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service!!.destroy()
        service = null
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertFalse(AudioMatrixService.isServiceRunning().value)
        assertNull(AudioMatrixService.activeRepository)
    }

    @Test
    fun advancedModeNeedsAdbThenRoutesThroughTheAudioCli() {
        val vm = AudioViewModel(app)
        vm.setMode(RoutingMode.ADVANCED)
        assertTrue(vm.requiresAdbDialog.value)
        assertEquals(RoutingMode.STANDARD, vm.activeMode.value)

        vm.dismissAdbDialog()
        runBlocking { AdbEngine.getInstance(app).connectAuto("127.0.0.1", 37120) }
        vm.setMode(RoutingMode.ADVANCED)
        assertEquals(RoutingMode.ADVANCED, vm.activeMode.value)
        vm.selectOutput(speaker.id)
        startService()
        // The stand-in device is this machine, which has no app_process: its shell's answer shows
        // the CLI command went over ADB, and the failure comes back as the routing error.
        waitFor { vm.lastRoutingError.value != null }
        assertTrue(vm.lastRoutingError.value!!, vm.lastRoutingError.value!!.contains("app_process"))
        runBlocking { AdbEngine.getInstance(app).disconnect() }
    }

    @Test
    fun presetsLockTheirDeviceTypes() {
        val vm = AudioViewModel(app)
        assertEquals(listOf("Meeting", "Gaming", "Studio Mic", "Music"), vm.profiles.value.map { it.name })

        vm.applyProfile(vm.profiles.value.first { it.name == "Meeting" })
        assertEquals(AudioDeviceType.BLUETOOTH_AUDIO, vm.lockedOutput.value?.type)
        assertEquals(AudioDeviceType.BLUETOOTH_MIC, vm.lockedInput.value?.type)
        assertEquals("Meeting", vm.activeProfile.value?.name)
    }

    @Test
    fun enabledRuleAppliesItsProfileWhenItsDeviceConnects() {
        val vm = AudioViewModel(app)
        val music = vm.profiles.value.first { it.name == "Music" }
        vm.addAutomationRule(AutomationTrigger.HEADPHONES_CONNECTED, music.id)
        val rule = vm.rules.value.single()
        val headphones = device(40, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "h2w")

        vm.toggleAutomationRule(rule.id, false)
        shadowAm.addOutputDevice(headphones, true)
        idle()
        assertNull(vm.lockedOutput.value)

        vm.toggleAutomationRule(rule.id, true)
        shadowAm.removeOutputDevice(headphones, true)
        shadowAm.addOutputDevice(headphones, true)
        idle()
        assertEquals("Wired Earphones", vm.lockedOutput.value?.name)
        assertEquals("Music", vm.activeProfile.value?.name)

        vm.removeAutomationRule(rule.id)
        assertTrue(vm.rules.value.isEmpty())
    }

    @Test
    fun micTestNeedsRecordAudioAndMeasuresTheLevel() {
        val vm = AudioViewModel(app)
        vm.toggleMicTest()
        assertFalse(vm.isTestingMic.value)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A steady ±4500 signal: half of full scale on the meter.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) buffer[offset + i] = if (i % 2 == 0) 4500 else -4500
                return size
            }
        })
        vm.toggleMicTest()
        assertTrue(vm.isTestingMic.value)
        waitFor { vm.micLevel.value > 0f }
        assertEquals(0.5f, vm.micLevel.value, 0.01f)
        vm.toggleMicTest()
        assertEquals(0f, vm.micLevel.value)
    }

    @Test
    fun renamedDeviceTakesItsOwnNameBackWhenBlank() {
        val vm = AudioViewModel(app)
        vm.renameDevice(vm.outputDevices.value.last(), "Desk Buds")
        assertEquals("Desk Buds", vm.outputDevices.value.last().name)

        vm.renameDevice(vm.outputDevices.value.last(), "  ")
        assertEquals("Pixel Buds", vm.outputDevices.value.last().name)
    }

    @Test
    fun routingChangesAreLoggedKeepingTheNewest200() {
        val vm = AudioViewModel(app)
        vm.selectOutput(speaker.id)
        assertEquals(AudioEventType.ROUTING_LOCKED, vm.events.value.first().type)

        repeat(200) { vm.selectOutput(earpiece.id) }
        assertEquals(200, vm.events.value.size)
        assertTrue(vm.events.value.all { it.deviceName == "Earpiece" })

        vm.clearEvents()
        assertTrue(vm.events.value.isEmpty())
    }

    private fun startService() {
        val intent: Intent = shadowOf(app).nextStartedService
        assertEquals(AudioMatrixService::class.java.name, intent.component?.className)
        service = Robolectric.buildService(AudioMatrixService::class.java, intent).create()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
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
