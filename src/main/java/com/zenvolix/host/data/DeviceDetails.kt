package com.zenvolix.host.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.text.format.Formatter
import com.zenvolix.host.BuildConfig

/**
 * What the presence node and the Zenvolix screen show about this phone, read once per start:
 * none of it changes while the app runs.
 */
data class DeviceDetails(
    val combinedModel: String,
    val androidVersion: String,
    val sdkInt: Int,
    val hardware: String,
    val abi: String,
    val screenResolution: String,
    val totalRam: String,
    val appVersion: String,
) {
    companion object {
        fun collect(ctx: Context): DeviceDetails {
            val manufacturer = Build.MANUFACTURER.orEmpty().trim()
            val model = Build.MODEL.orEmpty().trim()
            // "Google" and "Pixel 7" give "Google Pixel 7"; "samsung" and "SM-S918B" keep both, but
            // a model that already starts with its maker ("Xiaomi 13") is not doubled.
            val combined = if (model.startsWith(manufacturer, ignoreCase = true)) model
            else listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
            val metrics = ctx.resources.displayMetrics
            val memory = ActivityManager.MemoryInfo()
            ctx.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memory)
            return DeviceDetails(
                combinedModel = combined,
                androidVersion = Build.VERSION.RELEASE.orEmpty(),
                sdkInt = Build.VERSION.SDK_INT,
                hardware = Build.HARDWARE.orEmpty(),
                abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
                screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
                // Blank when the system reports no total, so the presence node leaves the field out.
                totalRam = if (memory.totalMem > 0) Formatter.formatShortFileSize(ctx, memory.totalMem) else "",
                appVersion = BuildConfig.VERSION_NAME,
            )
        }
    }
}
