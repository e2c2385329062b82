package com.zenvolix.host.session

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.service.ScreenShareService
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Opens the consent activity and answers the system dialog it launches: granted with a
 * projection token, or dismissed when there is none.
 */
internal fun answerPrompt(prompt: Intent, projection: Intent?) {
    val activity = Robolectric.buildActivity(ScreenCapturePromptActivity::class.java, prompt).setup().get()
    val dialog = shadowOf(activity).nextStartedActivityForResult
    val resultCode = if (projection != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
    shadowOf(activity).receiveResult(dialog.intent, resultCode, projection)
}

/** Runs the ScreenShareService the prompt asked Android to start, as Android would. */
internal fun runStartedScreenShareService() {
    val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
    Robolectric.buildService(ScreenShareService::class.java, intent).create().startCommand(0, 1)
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

/** Runs the main looper until the condition holds: the session work hops between threads. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) {
            "Timed out waiting for $what; state is ${HostSessionCoordinator.sessionState.value}"
        }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
