package com.zenvolix.host.core.adb

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.features.shell.ShellViewModel
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdbPairingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val code = AbsAdbConnectionManager.DEFAULT_PAIRING_CODE

    @Before
    fun setUp() = newAppProcess()

    private fun ShellViewModel.pairAndToast(code: String, host: String? = null, port: Int? = null): String? {
        clearToast()
        pairAndConnect(code, host, port)
        waitFor { toastMessage.value != null }
        return toastMessage.value
    }

    @Test
    fun pairSheetPairsOnlyWithTheCodeTheDeviceShows() {
        val vm = ShellViewModel(app)
        vm.startDiscovery()
        announce(app, "_adb-tls-connect._tcp", 37101)

        assertEquals("Enter the 6-digit Wireless Debugging pairing code.", vm.pairAndToast("12345"))
        assertEquals("Pairing failed: wrong pairing code", vm.pairAndToast("000000", "127.0.0.1", 37100))
        assertTrue(vm.terminalLines.value.last().let { it.isError && it.text == "Pairing error: Pairing failed: wrong pairing code" })

        assertEquals("ADB Connected", vm.pairAndToast(code, "127.0.0.1", 37100))
        assertEquals(AdbConnectionState.CONNECTED, vm.status.value.state)
        assertEquals(37101, vm.status.value.activePort)
        assertTrue(vm.status.value.isPaired)
    }

    @Test
    fun notificationReplyPairsWithTheDiscoveredPort() {
        val service = Robolectric.buildService(AdbPairingService::class.java).create().get()
        announce(app, "_adb-tls-pairing._tcp", 37110)
        announce(app, "_adb-tls-connect._tcp", 37111)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val reply = notifications.allNotifications.single().actions.single()

        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(
            reply.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(),
            intent,
            Bundle().apply { putCharSequence(reply.remoteInputs.single().resultKey, code) },
        )
        service.onStartCommand(intent, 0, 1)

        waitFor { notifications.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "ADB Connected" }
        val status = AdbEngine.getInstance(app).status.value
        assertEquals("127.0.0.1" to 37111, status.host to status.activePort)
    }
}
