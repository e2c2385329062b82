/*
 * Drives the Terminal screen and the Wireless ADB pairing flows from the app's UI against a local
 * ADB endpoint. Pairing and connect services are announced on loopback ports with announce(). The
 * UI, a notification reply, or the Spotlight search then pair, connect and run commands through
 * the singleton AdbEngine. Results are checked in several places: the engine's terminal lines and
 * status, toasts, stored preferences, notifications and the clipboard. Each test uses its own port
 * pair, and the driver is closed after each test.
 */
package com.zenvolix.host.features.shell

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.RemoteInput
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.AdbPairingService
import com.zenvolix.host.core.adb.announce
import com.zenvolix.host.data.adbPairedFlow
import com.zenvolix.host.ui.screens.StudioAppDriver
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Terminal and Wireless ADB jobs 1–5 (and preferences job 3), each from MainActivity against the stand-in device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class TerminalAppTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    /**
     * The engine is one per application, and the UI and these asserts read the same instance.
     */
    private val engine get() = AdbEngine.getInstance(app.app)
    /**
     * The library's default pairing code is the one that pairing on loopback accepts.
     */
    private val code = AbsAdbConnectionManager.DEFAULT_PAIRING_CODE

    @After
    fun close() { app.close() }

    /** Past onboarding, with [savedPort] as the last endpoint if given; Terminal opens from Home's ADB tile. */
    private fun openTerminal(savedPort: Int? = null) {
        app.freshStore(onboardingDone = true)
        savedPort?.let { runBlocking { app.prefs.saveAdbEndpoint("127.0.0.1", it) } }
        app.start()
        app.waitFor("ADB Bridge")
        app.tap("ADB Bridge")
        app.waitFor("Shell command")
    }

    private fun type(field: String, text: String) =
        rule.onNode(hasText(field) and hasSetTextAction()).performTextReplacement(text)

    private fun run(command: String) {
        type("Shell command", command)
        rule.onNodeWithContentDescription("Execute command").performClick()

    }

    /**
     * Waits until the latest toast exists and passes the check; a null toast keeps waiting.
     */
    private fun toast(check: (String) -> Boolean) = app.waitUntil { ShadowToast.getTextOfLatestToast()?.let(check) == true }

    private fun texts() = engine.terminalLines.value.map { it.text }

    @Test
    fun pairSheetPairsOnlyWithTheCodeTheDeviceShows() {
        openTerminal()
        app.tap("Pair Code")
        app.waitFor("Pair & Connect")
        // The connect service is announced, so a successful pairing goes on to connect to port
        // 37101.
        announce(app.app, "_adb-tls-connect._tcp", 37101)

        // Five digits are rejected by a toast before any pairing is tried.
        type("Pairing code", "12345")
        app.tap("Pair & Connect")
        toast { it == "Enter the 6-digit Wireless Debugging pairing code." }

        // The wrong code is sent to an explicit host and port, so the failure comes from pairing
        // itself and is added as an error line.
        type("Pairing code", "000000")
        type("Host", "127.0.0.1")
        type("Pairing port", "37100")
        app.tap("Pair & Connect")
        app.waitFor("Pairing error: Pairing failed: wrong pairing code")
        assertTrue(engine.terminalLines.value.last().isError)

        type("Pairing code", code)
        app.tap("Pair & Connect")
        toast { it == "ADB Connected" }
        app.waitFor("Connected to 127.0.0.1:37101")
        assertFalse(app.shown("Pair & Connect"))
    }

    @Test
    fun pairingWithABlankHostSavesLoopbackAndMarksThePhonePaired() {
        openTerminal()
        app.tap("Pair Code")
        app.waitFor("Pair & Connect")
        // Both services are announced, and the host field is left blank; the connect port 37111
        // comes from the announcement.
        announce(app.app, "_adb-tls-pairing._tcp", 37110)
        announce(app.app, "_adb-tls-connect._tcp", 37111)
        type("Pairing code", code)
        type("Pairing port", "37110")
        app.tap("Pair & Connect")
        toast { it == "ADB Connected" }
        app.waitUntil {
            // The saved endpoint must be loopback with the announced connect port, not the pairing
            // port.
            runBlocking { app.prefs.adbLastHostFlow.first() to app.prefs.adbLastPortFlow.first() } == ("127.0.0.1" to 37111)
        }
        assertTrue(runBlocking { app.prefs.adbPairedFlow.first() })
    }

    @Test
    fun notifyPairTakesTheCodeFromTheNotificationsReplyField() {
        // The permission is granted so the pairing service can post its notification.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openTerminal()
        app.tap("Notify Pair")
        val start = shadowOf(app.app).nextStartedService
        assertEquals(AdbPairingService::class.java.name, start.component!!.className)
        // The service is built from the captured start intent, because Robolectric does not run
        // started services by itself.
        val service = Robolectric.buildService(AdbPairingService::class.java, start).create().get()
        announce(app.app, "_adb-tls-pairing._tcp", 37120)
        announce(app.app, "_adb-tls-connect._tcp", 37121)

        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        val reply = notifications.allNotifications.single().actions.single()
        val input = reply.remoteInputs.single()
        // Starts from the intent that the reply action would send, so the service receives it the
        // way a reply would arrive.
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // The code is attached as the remote input result, as an inline reply from the
        // notification would add it.
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(input.resultKey).build()), intent,
            Bundle().apply { putCharSequence(input.resultKey, code) },
        )
        service.onStartCommand(intent, 0, 1)

        app.waitUntil {
            // The same notification is updated in place to report the connection.
            notifications.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "ADB Connected"
        }
        app.waitFor("Connected to 127.0.0.1:37121")
    }

    @Test
    fun connectsToTheSavedEndpointAndDisconnectsWithTheStateShownOnHome() {
        openTerminal(savedPort = 37130)
        app.tap("Connect")
        app.waitFor("Connected to 127.0.0.1:37130")
        // The top bar shows the shell's uid, as `id` printed it.
        assertTrue(app.shown(engine.status.value.uidLabel!!))
        app.tap("Home")
        // Home shows the shell's uid, which is 2000 here.
        app.waitFor("ADB UID 2000")

        app.tap("ADB Bridge")
        app.waitFor("Disconnect")
        app.tap("Disconnect")
        app.waitFor("ADB Offline")
        assertTrue(app.shown("Disconnected"))
    }

    @Test
    fun terminalRunsCommandsFromItsInputAndTheSpotlightInterruptsCopiesAndClears() {
        app.freshStore(onboardingDone = true)
        runBlocking { app.prefs.saveAdbEndpoint("127.0.0.1", 37140) }
        app.start()
        app.waitFor("ADB Bridge")
        // A `>` command in the spotlight connects to the saved endpoint and lands in the terminal.
        app.tap("Search")
        app.waitFor("Quick Spotlight")
        rule.onNode(hasSetTextAction()).performTextReplacement("> echo one; echo two")
        app.waitFor("Run in ADB Terminal")
        app.tap("Run in ADB Terminal")
        app.waitFor("two")
        run("cd /; pwd")
        app.waitFor("/")
        // Each command is echoed with a "$ " prefix, and its output lines follow it.
        assertEquals(listOf("$ echo one; echo two", "one", "two", "$ cd /; pwd", "/"), texts())
        assertEquals(listOf(true, false, false, true, false), engine.terminalLines.value.map { it.isCommand })
        // The history row holds each command once.
        assertTrue(app.shown("cd /; pwd") && app.shown("echo one; echo two"))
        app.screenshot("terminal-output")

        run("sleep 30; echo slept")
        // The real pause lets the long command start before ^C interrupts it.
        Thread.sleep(500)
        app.tap("^C")
        run("echo next")
        app.waitFor("next")
        // After the interrupt the same shell stays usable, which "echo next" shows.
        assertTrue(engine.isShellActive.value)

        rule.onNodeWithContentDescription("Copy output").performClick()
        val clip = app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy output joins every terminal line with a newline.
        assertEquals(texts().joinToString("\n"), clip.getItemAt(0).text.toString())
        rule.onNodeWithContentDescription("Clear terminal").performClick()
        app.waitUntil { texts().isEmpty() && !app.shown("next") }
    }

    @Test
    fun grantSelfShowsTheOutcomeAndAccessFollowsWhatTheDeviceGranted() {
        openTerminal(savedPort = 37150)
        app.tap("Connect")
        app.waitFor("Grant Self")
        app.tap("Grant Self")
        // The stand-in device (this machine) has no package manager: `pm` is what fails.
        toast { "pm" in it }

        // Once the device holds both grants (as a `pm grant` from a computer leaves them), the
        // grant reports them and Access shows them without a manual refresh.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS, Manifest.permission.READ_LOGS)
        app.tap("Grant Self")
        toast { it == "Elevated permissions granted" }
        app.tap("Home")
        app.waitFor("Access")
        app.tap("Access")
        app.waitFor("WRITE_SECURE_SETTINGS active")
    }
}
