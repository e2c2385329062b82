package com.zenvolix.host.data

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionMonitorTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun snapshotReadsEachFlagFromTheSystem() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        assertEquals(PermissionSnapshot(), PermissionMonitor.snapshot(app))

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:${app.packageName}/.accessibility.RemoteControlAccessibilityService",
        )
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, "${app.packageName}.Keyboard", "Zenvolix", null)),
        )
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertEquals(PermissionSnapshot(true, true, true, true, true, true, true), PermissionMonitor.snapshot(app))
    }

    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    @Test
    fun watcherReturnsOnceGrantedAndStopsWhenCancelled() = runBlocking {
        ShadowSettings.setCanDrawOverlays(false)
        PermissionMonitor.snapshot(app)
        PermissionMonitor.setPendingReturnType(PermissionType.OVERLAY)
        val cancelled = PermissionMonitor.watchPermissionReturn(this, PermissionType.OVERLAY) { true }
        delay(100)
        cancelled.cancel()

        var refreshed = 0
        val watcher = PermissionMonitor.watchPermissionReturn(this, PermissionType.OVERLAY, { refreshed++ }) { true }
        delay(800)
        assertEquals(0, refreshed)
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(true)
        watcher.join()

        assertTrue(cancelled.isCancelled)
        assertEquals(1, refreshed)
        assertNull(PermissionMonitor.pendingReturnType)
        val front = shadowOf(app).nextStartedActivity
        assertEquals("com.zenvolix.host.ui.MainActivity", front.component?.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
