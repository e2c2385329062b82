package com.zenvolix.host.core.adb

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.features.shell.ShellViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbTerminalTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: ShellViewModel

    @Before
    fun connect() {
        newAppProcess()
        vm = ShellViewModel(app)
        vm.connectAuto("127.0.0.1", 37120)
        waitFor { vm.status.value.state == AdbConnectionState.CONNECTED }
    }

    private fun texts() = vm.terminalLines.value.map { it.text }

    @Test
    fun commandsRunInTheDeviceShellAndKeepHistory() {
        vm.runCommand("echo one; echo two")
        waitFor { "two" in texts() }
        vm.runCommand("cd /; pwd")
        waitFor { "/" in texts() }

        assertEquals(listOf("$ echo one; echo two", "one", "two", "$ cd /; pwd", "/"), texts())
        assertEquals(listOf(true, false, false, true, false), vm.terminalLines.value.map { it.isCommand })
        assertEquals(listOf("echo one; echo two", "cd /; pwd"), vm.commandHistory.value)
        assertTrue(vm.isShellActive.value)
        assertEquals(texts().joinToString("\n"), vm.exportTranscript())

        vm.clearTerminal()
        assertTrue(vm.terminalLines.value.isEmpty())
    }

    @Test
    fun ctrlCStopsTheRunningCommandAndKeepsTheShell() {
        vm.runCommand("sleep 30; echo slept")
        Thread.sleep(500)
        vm.sendInterrupt()
        vm.runCommand("echo next")
        waitFor(5_000) { "next" in texts() }
        assertTrue(vm.isShellActive.value)
    }

    @Test
    fun grantReportsWhatTheDeviceGranted() {
        vm.grantSelfPrivileges()
        waitFor { vm.toastMessage.value != null }

        // This machine has no package manager, so `pm` itself is what fails.
        assertTrue(vm.toastMessage.value!!, vm.toastMessage.value!!.contains("pm"))
        assertFalse(vm.status.value.hasWriteSecureSettings)
    }

    @Test
    fun disconnectThenConnectToTheSavedEndpoint() {
        runBlocking { AdbEngine.getInstance(app).disconnect() }
        assertEquals(AdbConnectionState.DISCONNECTED, vm.status.value.state)

        vm.connectAuto()
        waitFor { vm.status.value.state == AdbConnectionState.CONNECTED }
        assertEquals(37120, vm.status.value.activePort)
    }
}
