package com.zenvolix.host.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The accessibility service the Access hub asks the user to enable. Only whether the system has
 * it bound is read elsewhere (RemotePresenceService pushes a fresh permission snapshot on each
 * change), so it handles no events.
 */
class RemoteControlAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        running.value = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    // Turning the service off in Settings unbinds it; a crash or update destroys it without an
    // unbind, so both clear the flag.
    override fun onUnbind(intent: Intent?): Boolean {
        running.value = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        running.value = false
        super.onDestroy()
    }

    companion object {
        private val running = MutableStateFlow(false)

        fun isRunning(): Flow<Boolean> = running.asStateFlow()
    }
}
