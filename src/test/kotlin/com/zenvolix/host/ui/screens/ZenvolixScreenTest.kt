/*
 * Tests the Zenvolix route of MainActivity against a loopback server shared by the whole class.
 * ZenvolixHost wraps StudioAppDriver and opens the route before every test. Signing out or
 * deleting the account returns the app to onboarding, so reopen() marks onboarding completed and
 * navigates back to the route. Going online starts RemotePresenceService under a controller the
 * test keeps, so commands can be delivered to it and it is destroyed after the test. Results are
 * checked both on screen and in the user's device records on the server.
 */
package com.zenvolix.host.ui.screens

import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.session.ZenvolixHost
import com.zenvolix.host.signaling.ZenvolixServerRule
import com.zenvolix.host.ui.ServerHealthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager

/** The Zenvolix route from MainActivity, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class ZenvolixScreenTest {
    companion object {
        /**
         * A class rule, so one server answers every test and its baseUrl exists before each test's
         * host is built.
         */
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val host = ZenvolixHost(rule, server.baseUrl)
    private val app = host.app
    /**
     * A getter, because each start() creates a new activity and a new view model.
     */
    private val vm get() = app.viewModel
    private val prefs = app.prefs
    /**
     * Stays null unless a test goes online, and is set back to null once a test destroys the
     * service itself.
     */
    private var presence: ServiceController<RemotePresenceService>? = null

    @Before
    fun openZenvolix() {
        // The device's ANDROID_ID, from which the default device id takes its hash.
        Settings.Secure.putString(app.app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d468")
        // Every test begins on the Zenvolix route.
        host.open()
    }

    @After
    fun stopPresence() {
        presence?.destroy()
        app.close()
    }

    /** Sign-out and deletion send the app back to onboarding; this returns to the route. */
    private fun reopen() {
        // Waiting for the cleared flag ensures the sign-out or deletion was handled before the
        // flag is set again.
        app.waitUntil { runBlocking { !prefs.onboardingCompletedFlow.first() } }
        vm.markOnboardingCompleted()
        // After onboarding ends, either the route's header or the Zenvolix entry may show; the
        // entry is tapped only when the header is absent.
        app.waitUntil { app.shown("Zenvolix Host") || app.shown("Zenvolix") }
        if (!app.shown("Zenvolix Host")) tap("Zenvolix")
        app.waitFor("Zenvolix Host")
    }

    private fun tap(text: String) = host.press(text)

    private fun type(label: String, value: String) {
        // The label is combined with the set-text action so that a button or heading with the same
        // text is not matched.
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        rule.mainClock.advanceTimeBy(100)
        // Reading the field back settles the edit before the next tap reads it.
        rule.onNode(hasText(label) and hasSetTextAction()).assert(hasText(value))
    }

    private fun goOnline() {
        tap("Start Host Presence")
        // The returned controller is kept for later commands and for teardown.
        presence = host.runStarted(RemotePresenceService::class.java)
        app.waitFor("Registered")
    }

    @Test
    fun createAccountSignInWithEmailAndGoogleAndSignOut() {
        tap("Sign In to Zenvolix")
        app.waitFor("Zenvolix Host Account")
        tap("Create Account")
        type("Email", "owner@example.com")
        type("Password", "short")
        tap("Create Host Account")
        // A five-character password is refused with this message, and the same email can then
        // still create the account.
        app.waitFor("Enter a valid email and password (6+ chars).")
        type("Password", "secret-pass")
        tap("Create Host Account")
        app.waitFor("Signed in as owner@example.com")

        tap("Sign Out")
        app.waitUntil { !vm.authState.value.isSignedIn }
        reopen()
        tap("Sign In to Zenvolix")
        app.waitFor("Zenvolix Host Account")
        type("Email", "owner@example.com")
        type("Password", "secret-pass")
        tap("Sign In")
        app.waitFor("Signed in as owner@example.com")

        tap("Sign Out")
        app.waitUntil { !vm.authState.value.isSignedIn }
        reopen()
        // No platform credential service, so CredentialManager reaches the Google provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The Google provider answers with the first com.google account on the device, so this
        // email becomes the signed-in one.
        shadowOf(AccountManager.get(app.app)).addAccount(Account("host.owner@gmail.com", "com.google"))
        tap("Sign In to Zenvolix")
        app.waitFor("Continue with Google")
        tap("Continue with Google")
        app.waitFor("Signed in as host.owner@gmail.com")
    }

    /** Issue 8 job 2 and issue 7 job 2. */
    @Test
    fun aFirstStartShowsTheDefaultIdentityAndSaveIdentityStoresAValidOne() {
        // Build.MODEL's slug and the first 8 hex digits of SHA-256("5f3a9c0e7b21d468").
        val defaultId = "robolectric-2230eb91"
        // The default name is Build.MODEL, which Robolectric reports as robolectric.
        assertTrue(app.shown(defaultId) && app.shown("robolectric"))
        val uid = host.signUp("identity@example.com")
        goOnline()
        // The server's record is found by user id and device id and must reach online_ready once
        // presence registers.
        app.waitUntil { host.record(uid, defaultId)?.get("status") == "online_ready" }

        // An invalid id is refused; the name is still saved and reaches the record.
        for ((name, id) in listOf("Desk Phone" to "x", "Hall Phone" to "! ?")) {
            type("Device Name", name)
            type("Device ID", id)
            tap("Save Identity")
            app.waitUntil { host.record(uid, defaultId)?.get("deviceName") == name && vm.deviceName.value == name }
            // The field follows the stored name on the next frame; typing before it would be undone.
            rule.mainClock.advanceTimeBy(100)
            assertEquals(defaultId, runBlocking { prefs.deviceIdFlow.first() })
        }

        type("Device ID", "desk-two")
        tap("Save Identity")
        app.waitUntil { runBlocking { prefs.deviceIdFlow.first() } == "desk-two" }
        // Saving the identity queued a new start intent for the service; it is handed to the
        // running controller as start id 2, so the service registers under the new id.
        presence!!.withIntent(generateSequence { shadowOf(app.app).nextStartedService }.first()).startCommand(0, 2)
        app.waitUntil { host.record(uid, "desk-two")?.get("status") == "online_ready" }
        // The record under the old id is removed, and the new one carries the last name saved.
        assertNull(host.record(uid, defaultId))
        assertEquals("Hall Phone", host.record(uid, "desk-two")!!["deviceName"])

        // Read back after the activity restarts.
        app.start()
        app.waitUntil { app.shown("Zenvolix") }
        tap("Zenvolix")
        app.waitUntil { app.shown("desk-two") && app.shown("Hall Phone") }
    }

    @Test
    fun serverUrlIsSavedAndTestedAndAnInvalidOneRefused() {
        type("Server URL", "ftp://example.com")
        tap("Save URL")
        app.waitFor("URL must start with http:// or https://")
        // The refused URL leaves the stored one unchanged.
        assertEquals(server.baseUrl, runBlocking { prefs.serverBaseUrlFlow.first() })

        type("Server URL", "http://127.0.0.1:1")
        tap("Test Health")
        // No server is expected to answer on port 1 of loopback, so the health state must become
        // Unreachable.
        app.waitUntil { vm.serverHealth.value is ServerHealthState.Unreachable }

        type("Server URL", "${server.baseUrl}/")
        tap("Save URL")
        // The trailing slash is removed before storing, since the stored value must equal baseUrl.
        app.waitUntil { runBlocking { prefs.serverBaseUrlFlow.first() } == server.baseUrl }
        tap("Test Health")
        // Matched as a substring, because the node's text may hold more than this line.
        app.waitUntil { rule.onAllNodes(hasText("Healthy · Firebase yes · TURN no", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goOnlineRegistersTheHostAndGoOfflineLeavesIt() {
        val uid = host.signUp("online@example.com")
        val deviceId = runBlocking { prefs.getOrCreateDeviceId() }
        goOnline()
        app.waitUntil { host.record(uid, deviceId)?.get("status") == "online_ready" }
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        // The notification posted under this id must show the connected text.
        assertEquals("Literally Anywhere \u00b7 Connected & ready", shadowOf(notifications.getNotification(1001)).contentText)
        app.screenshot("zenvolix-online")

        tap("Go Offline")
        // Go Offline stops the service through the context; Robolectric does not destroy it, so
        // the test destroys the controller itself.
        assertEquals(RemotePresenceService::class.java.name, shadowOf(app.app).nextStoppedService.component?.className)
        presence!!.destroy()
        presence = null
        app.waitFor("Start Host Presence")
        app.waitFor("Disconnected")
        // The record stays but its status becomes offline.
        assertEquals("offline", host.record(uid, deviceId)?.get("status"))
    }

    @Test
    fun displayNameChangesAndAnOldSignInMustConfirmBeforeDeletion() {
        val uid = host.signUp("leaving@example.com")
        // An extra device under the user means the deletion must remove the whole user node, not
        // only this session's device.
        FirebaseDatabase.getInstance().getReference("/users/$uid/devices/old").updateChildren(mapOf("status" to "offline"))
        type("Display Name", "Host Owner")
        tap("Save Name")
        app.waitUntil { vm.authState.value.displayName == "Host Owner" }

        // Moving the last sign-in back an hour makes deletion ask for the password before it
        // proceeds.
        FirebaseAuth.getInstance().currentUser!!.lastSignInAtMs -= 60 * 60 * 1000L
        tap("Delete Account")
        tap("Delete Forever")
        app.waitFor("Confirm your password to delete your account.")
        type("Password", "secret-pass")
        tap("Delete Forever")
        app.waitUntil { !vm.authState.value.isSignedIn }
        // takeIf turns a false exists() into null, so assertNull passes only when the user's data
        // is gone.
        assertNull(FirebaseDatabase.getInstance().getReference("/users/$uid").get().result.exists().takeIf { it })
        // Signing in again with the deleted account's credentials must fail.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("leaving@example.com", "secret-pass").exception != null)
    }
}
