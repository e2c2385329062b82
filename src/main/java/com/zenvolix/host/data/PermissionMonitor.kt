package com.zenvolix.host.data

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationManagerCompat
import com.zenvolix.host.accessibility.RemoteControlAccessibilityService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reads the seven permissions the Access hub lists, builds the settings screens that grant them,
 * and watches for the user to come back after granting one.
 */
object PermissionMonitor {

    // The watcher is started with a scope only, so it polls and returns through the context of
    // the last check; MainViewModel checks isGranted just before it starts one.
    @Volatile
    private var appContext: Context? = null

    /**
     * The permission whose settings screen is open, so a watcher knows it is still wanted.
     * The setter's JVM name is changed so setPendingReturnType(type) can stand beside it.
     */
    @Volatile
    @set:JvmName("assignPendingReturnType")
    var pendingReturnType: PermissionType? = null

    fun setPendingReturnType(type: PermissionType?) {
        pendingReturnType = type
    }

    fun snapshot(ctx: Context): PermissionSnapshot {
        appContext = ctx.applicationContext
        val power = ctx.getSystemService(PowerManager::class.java)
        return PermissionSnapshot(
            notificationsEnabled = isNotificationsEnabled(ctx),
            overlayEnabled = Settings.canDrawOverlays(ctx),
            batteryUnrestricted = power?.isIgnoringBatteryOptimizations(ctx.packageName) == true,
            accessibilityEnabled = isAccessibilityServiceEnabled(ctx),
            keyboardEnabled = ctx.getSystemService(InputMethodManager::class.java)
                ?.enabledInputMethodList.orEmpty().any { it.packageName == ctx.packageName },
            // All-files access exists from Android 11; before it the legacy storage grant is the
            // same reach. The no-argument form asks the same of the primary volume, named here
            // through getExternalStorageDirectory so hosts that stand in for it answer too.
            allFilesAccessEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
            } else {
                isPermissionGranted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            },
            writeSecureSettingsGranted = isPermissionGranted(ctx, Manifest.permission.WRITE_SECURE_SETTINGS),
        )
    }

    fun isGranted(ctx: Context, type: PermissionType): Boolean {
        val snapshot = snapshot(ctx)
        return when (type) {
            PermissionType.NOTIFICATIONS -> snapshot.notificationsEnabled
            PermissionType.OVERLAY -> snapshot.overlayEnabled
            PermissionType.BATTERY -> snapshot.batteryUnrestricted
            PermissionType.ACCESSIBILITY -> snapshot.accessibilityEnabled
            PermissionType.KEYBOARD -> snapshot.keyboardEnabled
            PermissionType.STORAGE -> snapshot.allFilesAccessEnabled
            PermissionType.WRITE_SECURE -> snapshot.writeSecureSettingsGranted
        }
    }

    fun isNotificationsEnabled(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    private fun isPermissionGranted(ctx: Context, permission: String): Boolean =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // The secure setting lists enabled services as flattened component names joined by ':', in
    // either the short (pkg/.Cls) or long (pkg/pkg.Cls) form; unflattening compares both alike.
    private fun isAccessibilityServiceEnabled(ctx: Context): Boolean {
        val own = ComponentName(ctx, RemoteControlAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        return enabled.orEmpty().split(':').any { ComponentName.unflattenFromString(it) == own }
    }

    // By class name, so data/ does not depend on the ui package; REORDER_TO_FRONT brings the
    // running activity back instead of stacking a second one over Settings.
    fun bringMainActivityToFront(ctx: Context) {
        val intent = Intent()
            .setClassName(ctx.packageName, "com.zenvolix.host.ui.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        ctx.startActivity(intent)
    }

    /**
     * Polls every 350 ms until [type] is granted and [predicate] accepts the return, the pending
     * return changes, or attempts run out. On a return it runs [refreshPermissions] and brings
     * MainActivity back. Cancelling the returned Job stops it.
     */
    fun watchPermissionReturn(
        scope: CoroutineScope,
        type: PermissionType,
        refreshPermissions: () -> Unit = {},
        predicate: () -> Boolean,
    ): Job = scope.launch {
        // 240 attempts at 350 ms each gives up after about 84 seconds.
        val maxAttempts = 240
        var attempts = 0
        while (attempts < maxAttempts) {
            delay(350)
            // A different permission is now awaited, or none is, so this watcher stops without
            // touching it.
            if (pendingReturnType != type) return@launch
            appContext?.let { ctx ->
                if (isGranted(ctx, type) && predicate()) {
                    pendingReturnType = null
                    refreshPermissions()
                    bringMainActivityToFront(ctx)
                    return@launch
                }
            }
            attempts++
        }
        // Clears only its own pending type so a newer request is not wiped.
        if (pendingReturnType == type) {
            pendingReturnType = null
        }
    }

    // Developer options, scrolled to the Wireless debugging entry where Settings honours the key.
    fun createWirelessDebuggingIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createNotificationSettingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createAllFilesAccessIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(ctx))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createOverlaySettingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(ctx))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // The manifest holds REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, so this asks directly in a dialog.
    fun createBatteryOptimizationIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(ctx))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createAccessibilitySettingsIntent(): Intent =
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createKeyboardSettingsIntent(): Intent =
        Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun packageUri(ctx: Context): Uri = Uri.parse("package:${ctx.packageName}")
}
