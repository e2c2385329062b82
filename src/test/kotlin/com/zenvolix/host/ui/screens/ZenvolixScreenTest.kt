package com.zenvolix.host.ui.screens

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.signaling.ZenvolixServerRule
import com.zenvolix.host.ui.MainActivity
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.ServerHealthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/** The Zenvolix route from MainActivity, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ZenvolixScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private var presence: ServiceController<RemotePresenceService>? = null

    @Before
    fun openZenvolix() {
        // Live status dots pulse forever, so the clock is driven by hand.
        rule.mainClock.autoAdvance = false
        FirebaseAuth.getInstance().signOut()
        runBlocking { prefs.setServerBaseUrl(server.baseUrl) }
        // Zenvolix is an optional module, off until the user turns it on.
        vm.setModuleEnabled("zenvolix", true)
        reopen()
    }

    /** Sign-out and deletion send the app back to onboarding; this returns to the route. */
    private fun reopen() {
        vm.markOnboardingCompleted()
        waitUntil { shown("Zenvolix Host") || shown("Zenvolix") }
        if (!shown("Zenvolix Host")) tap("Zenvolix")
        waitFor("Zenvolix Host")
    }

    @After
    fun stopPresence() {
        presence?.destroy()
    }

    private fun waitUntil(check: () -> Boolean) {
        repeat(1500) {
            rule.mainClock.advanceTimeBy(50)
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", check())
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) {
        waitUntil { shown(text) }
        rule.mainClock.advanceTimeBy(600)
    }

    private fun tap(text: String) {
        // Through the click action, as accessibility taps: a focused field's keyboard and the dock
        // above it would otherwise take a touch meant for the list.
        rule.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(300)
    }

    private fun type(label: String, value: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        rule.mainClock.advanceTimeBy(100)
        // Reading the field back settles the edit before the next tap reads it.
        rule.onNode(hasText(label) and hasSetTextAction()).assert(hasText(value))
    }

    private fun signUp(email: String): String {
        vm.signIn(email, "secret-pass", isCreateAccount = true)
        waitFor("Signed in as $email")
        return vm.authState.value.uid
    }

    /** The system's part: run the presence service the app asked for, with each intent it sent. */
    private fun runPresenceService() {
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        presence = presence?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RemotePresenceService::class.java, intent).create().startCommand(0, 1)
    }

    private fun record(uid: String, deviceId: String): Map<*, *>? =
        FirebaseDatabase.getInstance().getReference("/users/$uid/devices/$deviceId").get().result.getValue(Map::class.java)

    @Test
    fun createAccountSignInWithEmailAndGoogleAndSignOut() {
        tap("Sign In to Zenvolix")
        waitFor("Zenvolix Host Account")
        tap("Create Account")
        type("Email", "owner@example.com")
        type("Password", "short")
        tap("Create Host Account")
        waitFor("Enter a valid email and password (6+ chars).")
        type("Password", "secret-pass")
        tap("Create Host Account")
        waitFor("Signed in as owner@example.com")

        tap("Sign Out")
        waitUntil { !vm.authState.value.isSignedIn }
        reopen()
        tap("Sign In to Zenvolix")
        waitFor("Zenvolix Host Account")
        type("Email", "owner@example.com")
        type("Password", "secret-pass")
        tap("Sign In")
        waitFor("Signed in as owner@example.com")

        tap("Sign Out")
        waitUntil { !vm.authState.value.isSignedIn }
        reopen()
        // No platform credential service, so CredentialManager reaches the Google provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(AccountManager.get(app)).addAccount(Account("host.owner@gmail.com", "com.google"))
        tap("Sign In to Zenvolix")
        waitFor("Continue with Google")
        tap("Continue with Google")
        waitFor("Signed in as host.owner@gmail.com")
    }

    @Test
    fun serverUrlIsSavedAndTestedAndAnInvalidOneRefused() {
        type("Server URL", "ftp://example.com")
        tap("Save URL")
        waitFor("URL must start with http:// or https://")
        assertEquals(server.baseUrl, runBlocking { prefs.serverBaseUrlFlow.first() })

        type("Server URL", "http://127.0.0.1:1")
        tap("Test Health")
        waitUntil { vm.serverHealth.value is ServerHealthState.Unreachable }

        type("Server URL", "${server.baseUrl}/")
        tap("Save URL")
        waitUntil { runBlocking { prefs.serverBaseUrlFlow.first() } == server.baseUrl }
        tap("Test Health")
        waitUntil { rule.onAllNodes(hasText("Healthy · Firebase yes · TURN no", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goOnlineRegistersTheHostAndGoOfflineLeavesIt() {
        val uid = signUp("online@example.com")
        val deviceId = runBlocking { prefs.getOrCreateDeviceId() }
        tap("Start Host Presence")
        runPresenceService()
        waitFor("Registered")
        waitUntil { record(uid, deviceId)?.get("status") == "online_ready" }

        tap("Go Offline")
        assertEquals(RemotePresenceService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        presence!!.destroy()
        waitFor("Start Host Presence")
        waitFor("Disconnected")
        assertEquals("offline", record(uid, deviceId)?.get("status"))
    }

    @Test
    fun displayNameChangesAndAnOldSignInMustConfirmBeforeDeletion() {
        val uid = signUp("leaving@example.com")
        FirebaseDatabase.getInstance().getReference("/users/$uid/devices/old").updateChildren(mapOf("status" to "offline"))
        type("Display Name", "Host Owner")
        tap("Save Name")
        waitUntil { vm.authState.value.displayName == "Host Owner" }

        FirebaseAuth.getInstance().currentUser!!.lastSignInAtMs -= 60 * 60 * 1000L
        tap("Delete Account")
        tap("Delete Forever")
        waitFor("Confirm your password to delete your account.")
        type("Password", "secret-pass")
        tap("Delete Forever")
        waitUntil { !vm.authState.value.isSignedIn }
        assertNull(FirebaseDatabase.getInstance().getReference("/users/$uid").get().result.exists().takeIf { it })
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("leaving@example.com", "secret-pass").exception != null)
    }
}
