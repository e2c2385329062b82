package com.zenvolix.host.session

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import com.zenvolix.host.ui.screens.StudioAppDriver
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The Zenvolix route's steps as a user, the system and a controller take them, shared by the
 * tests that run its jobs from MainActivity against the server stand-in.
 */
internal class ZenvolixHost(val rule: ComposeTestRule, val serverUrl: String) {
    val app = StudioAppDriver(rule)

    /** A fresh store pointed at the server, the optional Zenvolix module on, its route open. */
    fun open() {
        app.freshStore(onboardingDone = true)
        runBlocking {
            app.prefs.setServerBaseUrl(serverUrl)
            app.prefs.setModuleEnabled("zenvolix", true)
        }
        app.start()
        FirebaseAuth.getInstance().signOut()
        app.waitUntil { app.shown("Zenvolix") }
        press("Zenvolix")
        app.waitFor("Zenvolix Host")
    }

    // Through the click action, as accessibility taps: a focused field's keyboard and the dock
    // above it would otherwise take a touch meant for the list.
    fun press(text: String) {
        rule.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(300)
    }

    fun signUp(email: String): String {
        app.viewModel.signIn(email, "secret-pass", isCreateAccount = true)
        app.waitFor("Signed in as $email")
        return app.viewModel.authState.value.uid
    }

    /** The system's part: runs the newest start of a [type] the app asked for. */
    fun <T : Service> runStarted(type: Class<T>): ServiceController<T> {
        val intent = generateSequence { shadowOf(app.app).nextStartedService }.first { it.component?.className == type.name }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    fun record(uid: String, deviceId: String): Map<*, *>? =
        FirebaseDatabase.getInstance().getReference("/users/$uid/devices/$deviceId").get().result.getValue(Map::class.java)

    /** The user taps the consent notification: the prompt activity opens on its card. */
    fun openConsentNotification(): ActivityController<ScreenCapturePromptActivity> {
        val notification = shadowOf(app.app.getSystemService(NotificationManager::class.java)).getNotification(1003)
        return Robolectric.buildActivity(ScreenCapturePromptActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
    }

    /** Taps [button] on the card, answers the system dialog it opens with a grant and closes the prompt. */
    fun approve(prompt: ActivityController<ScreenCapturePromptActivity>, button: String) {
        app.waitFor(button)
        press(button)
        // The newest start first: the dialog the tap opened.
        val dialog = shadowOf(prompt.get()).nextStartedActivityForResult
        shadowOf(prompt.get()).receiveResult(dialog.intent, Activity.RESULT_OK, grantedProjection())
        prompt.pause().stop().destroy()
    }

    /** Writes what the consent prompt draws to target/screenshots/, as the driver does for MainActivity. */
    fun screenshot(name: String, prompt: Activity) {
        repeat(20) {
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val view = prompt.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * What the system's consent dialog returns: a MediaProjection token. Its binder plays the
 * system's projection service, answering each call with a neutral value.
 */
internal fun grantedProjection(): Intent {
    val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
        when (method.returnType) {
            java.lang.Boolean.TYPE -> true
            Integer.TYPE -> 0
            else -> null
        }
    } as IMediaProjection
    val token = object : Binder() {
        override fun queryLocalInterface(descriptor: String) = projection
    }
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
}

/** A controller on loopback signed in to the host's account, keeping the events it receives. */
internal class Controller(private val host: ZenvolixHost, val deviceId: String = "controller-1") {
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private val token = FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token!!
    private val socket = IO.socket(host.serverUrl, IO.Options().apply {
        auth = mapOf("token" to token)
        transports = arrayOf("websocket")
    })

    init {
        for (event in listOf("device:registered", "session:requested", "session:accepted", "session:rejected", "session:end", "webrtc:offer", "webrtc:ice-candidate")) {
            socket.on(event) { args -> received += event to args[0] as JSONObject }
        }
        socket.on(Socket.EVENT_CONNECT) { socket.emit("device:register", JSONObject(mapOf("deviceId" to deviceId, "role" to "controller"))) }
        socket.connect()
        expect("device:registered")
    }

    /** Asks for [hostId]; the server's session id. */
    fun request(hostId: String): String {
        socket.emit("session:request", JSONObject(mapOf("targetDeviceId" to hostId)))
        return expect("session:requested").getString("sessionId")
    }

    fun send(event: String, sessionId: String, hostId: String, vararg fields: Pair<String, Any>) {
        socket.emit(event, JSONObject(mapOf("sessionId" to sessionId, "targetDeviceId" to hostId, *fields)))
    }

    /** The next [event] received; earlier events of other kinds are skipped. */
    fun expect(event: String): JSONObject {
        var found: JSONObject? = null
        host.app.waitUntil {
            found = generateSequence { received.poll() }.firstOrNull { it.first == event }?.second
            found != null
        }
        return found!!
    }

    fun close() = socket.disconnect()
}
