/*
 * Queries the platform PackageManager to list installed packages and, for one package at a time,
 * gather its components, requested permissions, first signing certificate and a generated
 * manifest-like text. It also launches apps or explicit activities, pins activity shortcuts to the
 * home screen, and copies a package's APK to a directory. Every method reads fresh data from the
 * shared PackageManager and application context, and nothing is cached, so calls need no
 * particular order. The two suspend loaders move their blocking PackageManager and file work onto
 * Dispatchers.IO.
 */
package com.zenvolix.host.features.explore

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

import com.zenvolix.host.R

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository-style helper that lists installed packages and their components,
 * and inspects a single package in detail.
 */
class ExploreRepository(private val context: Context) {

    /**
     * Both fields come from the application context rather than an activity, so every activity
     * start below must add FLAG_ACTIVITY_NEW_TASK.
     */
    private val pm: PackageManager = context.applicationContext.packageManager
    private val appContext = context.applicationContext

    /**
     * Scans every installed package and flattens its activities into the global
     * index. Services/receivers/providers remain available on [AppInspectionDetail]
     * when the user opens a single package.
     */
    suspend fun loadIndex(): ExploreIndex = withContext(Dispatchers.IO) {
        // GET_ACTIVITIES fills pkg.activities, and MATCH_DISABLED_COMPONENTS keeps disabled
        // components, so the counts and the index include them.
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS
        val packages = pm.getInstalledPackages(flags)
        val apps = ArrayList<AppSummary>(packages.size)
        // Four activities per package is only an initial capacity guess; the list grows past it as
        // needed.
        val activities = ArrayList<ComponentEntry>(packages.size * 4)

        for (pkg in packages) {
            // A package without applicationInfo is skipped entirely, so it gets neither a summary
            // nor activity entries.
            val app = pkg.applicationInfo ?: continue
            // If label lookup throws, the package name is shown instead, so every summary has a
            // non-empty name.
            val label = runCatching { pm.getApplicationLabel(app).toString() }
                .getOrDefault(pkg.packageName)
            val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // A missing or unreadable source path yields 0 rather than failing the whole scan.
            val apkSize = runCatching { File(app.publicSourceDir).length() }.getOrDefault(0L)
            // longVersionCode exists only from API 28; older platforms expose just the int
            // versionCode, which is widened here.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkg.longVersionCode
            } else {
                @Suppress("DEPRECATION") pkg.versionCode.toLong()
            }

            // activityCount counts every declared activity, including any skipped below for a null
            // name.
            apps.add(
                AppSummary(
                    packageName = pkg.packageName,
                    name = label,
                    versionName = pkg.versionName ?: "1.0",
                    versionCode = versionCode,
                    isSystemApp = isSystem,
                    installDate = pkg.firstInstallTime,
                    updateDate = pkg.lastUpdateTime,
                    apkSize = apkSize,
                    activityCount = pkg.activities?.size ?: 0
                )
            )

            (pkg.activities ?: emptyArray()).forEach { activity ->
                val className = activity.name ?: return@forEach
                // The package prefix is stripped to keep subpackages visible. For example, com.a.b
                // with class com.a.b.ui.Main gives ui.Main. If the class name equals the package
                // name, the result is blank and falls back to the last segment. A class outside
                // the package keeps its full name.
                val shortClass = className.removePrefix(pkg.packageName).trimStart('.').ifBlank {
                    className.substringAfterLast('.')
                }
                // Each entry carries the app label and system flag, so the activity list can be
                // filtered and sorted without looking up the matching AppSummary.
                activities.add(
                    ComponentEntry(
                        packageName = pkg.packageName,
                        appName = label,
                        className = className,
                        shortName = shortClass,
                        kind = ComponentKind.ACTIVITY,
                        exported = activity.exported,
                        enabled = activity.enabled,
                        permission = activity.permission,
                        isSystemApp = isSystem
                    )
                )
            }
        }

        // Apps sort by lowercased label. Activities sort exported first, because false sorts
        // before true on !exported, then by app name and short name, all case-insensitively.
        ExploreIndex(
            apps = apps.sortedBy { it.name.lowercase() },
            activities = activities.sortedWith(
                compareBy<ComponentEntry>({ !it.exported }, { it.appName.lowercase() }, { it.shortName.lowercase() })
            )
        )
    }

    /**
     * Deep-dive inspection used by the app detail screen.
     */
    suspend fun inspectApp(summary: AppSummary): AppInspectionDetail = withContext(Dispatchers.IO) {
        // All four component types plus requested permissions are fetched in one query, and
        // disabled components are kept, as in loadIndex.
        val flags =
            PackageManager.GET_ACTIVITIES or
                PackageManager.GET_SERVICES or
                PackageManager.GET_RECEIVERS or
                PackageManager.GET_PROVIDERS or
                PackageManager.GET_PERMISSIONS or
                PackageManager.MATCH_DISABLED_COMPONENTS
        // A package that was uninstalled after indexing makes this throw, leaving pkg null. That
        // yields empty component and permission lists and a placeholder manifest, while signing
        // info still tries its own query.
        val pkg = runCatching {
            pm.getPackageInfo(summary.packageName, flags)
        }.getOrNull()

        // Here shortName is only the simple class name, unlike loadIndex. So com.a.b.ui.Main shows
        // as Main in the detail screen but as ui.Main in the index.
        val activities = (pkg?.activities ?: emptyArray()).map { activity ->
            ComponentEntry(
                packageName = summary.packageName,
                appName = summary.name,
                className = activity.name,
                shortName = activity.name.substringAfterLast('.'),
                kind = ComponentKind.ACTIVITY,
                exported = activity.exported,
                enabled = activity.enabled,
                permission = activity.permission,
                isSystemApp = summary.isSystemApp
            )
        }
        val services = (pkg?.services ?: emptyArray()).map { service ->
            ComponentEntry(
                packageName = summary.packageName,
                appName = summary.name,
                className = service.name,
                shortName = service.name.substringAfterLast('.'),
                kind = ComponentKind.SERVICE,
                exported = service.exported,
                enabled = service.enabled,
                permission = service.permission,
                isSystemApp = summary.isSystemApp
            )
        }
        val receivers = (pkg?.receivers ?: emptyArray()).map { receiver ->
            ComponentEntry(
                packageName = summary.packageName,
                appName = summary.name,
                className = receiver.name,
                shortName = receiver.name.substringAfterLast('.'),
                kind = ComponentKind.RECEIVER,
                exported = receiver.exported,
                enabled = receiver.enabled,
                permission = receiver.permission,
                isSystemApp = summary.isSystemApp
            )
        }
        // A provider's read permission is shown when present. The write permission is used only
        // when there is no read permission.
        val providers = (pkg?.providers ?: emptyArray()).map { provider ->
            ComponentEntry(
                packageName = summary.packageName,
                appName = summary.name,
                className = provider.name,
                shortName = provider.name.substringAfterLast('.'),
                kind = ComponentKind.PROVIDER,
                exported = provider.exported,
                enabled = provider.enabled,
                permission = provider.readPermission ?: provider.writePermission,
                isSystemApp = summary.isSystemApp,
                authority = provider.authority
            )
        }

        // Permissions and the manifest reuse pkg, but readSigningInfo issues a separate query
        // because signing data needs different flags.
        val permissions = buildPermissionsList(pkg)
        val signing = readSigningInfo(summary.packageName)
        val manifest = buildManifestXml(summary, pkg)

        AppInspectionDetail(
            summary = summary,
            activities = activities,
            services = services,
            receivers = receivers,
            providers = providers,
            permissions = permissions,
            signingInfo = signing,
            manifestXml = manifest
        )
    }

    /** Loads the launcher icon of any installed package as a [Drawable]. */
    fun getAppIcon(packageName: String): Drawable? =
        runCatching { pm.getApplicationIcon(packageName) }.getOrNull()

    /**
     * Launches the package's default (launcher/MAIN) activity. Returns Result.failure
     * if the package has no launcher entry.
     */
    fun launchApp(packageName: String): Result<Unit> {
        // Both the missing-launcher case, thrown by error() as IllegalStateException, and any
        // exception from startActivity end up as Result.failure.
        return runCatching {
            val intent = pm.getLaunchIntentForPackage(packageName)
                ?: error("No launcher activity for $packageName")
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }
    }

    /**
     * Starts the given activity by its explicit component. The optional action and
     * data URI are set on the intent when they are not blank.
     */
    fun launchActivityDirect(
        packageName: String,
        className: String,
        action: String = "",
        dataUri: String = ""
    ): Result<Unit> {
        return runCatching {
            // A blank action or data string means the field is left unset; non-blank values are
            // trimmed before use.
            val intent: Intent = Intent().apply {
                component = ComponentName(packageName, className)
                if (action.isNotBlank()) this.action = action.trim()
                if (dataUri.isNotBlank()) data = Uri.parse(dataUri.trim())
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }
    }

    /**
     * Pins the activity as a home-screen shortcut.
     * The pinned shortcut starts the activity by its explicit component.
     */
    fun pinActivityShortcut(entry: ComponentEntry): Boolean {
        // Pin-shortcut requests exist only from API 26, so older platforms report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val shortcutManager = appContext.getSystemService(ShortcutManager::class.java) ?: return false
        // The current launcher may not accept pin requests; then nothing is built.
        if (!shortcutManager.isRequestPinShortcutSupported) return false

        // ShortcutInfo.Builder.setIntent rejects an intent without an action, so ACTION_MAIN is
        // set along with the explicit component.
        val intent =
            Intent().apply {
                action = Intent.ACTION_MAIN
                component = ComponentName(entry.packageName, entry.className)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        // If the target's icon cannot be loaded, this app's own launcher icon is used instead.
        val icon = getAppIcon(entry.packageName)?.let { drawable ->
            Icon.createWithBitmap(drawableToBitmap(drawable))
        } ?: Icon.createWithResource(appContext, R.mipmap.ic_launcher)

        // The id includes the current time, so pinning the same activity twice creates two
        // shortcuts instead of updating one. Labels are cut to 24 and 48 characters.
        val shortcut = ShortcutInfo.Builder(appContext, "act_${entry.packageName}_${entry.shortName}_${System.currentTimeMillis()}")
            .setShortLabel(entry.shortName.take(24))
            .setLongLabel("${entry.appName} · ${entry.shortName}".take(48))
            .setIcon(icon)
            .setIntent(intent)
            .build()

        // true only means the pin request was handed to the launcher; no callback is registered,
        // so the user's choice is not reported. An exception maps to false.
        return runCatching {
            shortcutManager.requestPinShortcut(shortcut, null)
        }.getOrDefault(false)
    }

    /**
     * Exports the target package APK into [destDirectory].
     * Returns the output file path on success.
     */
    suspend fun exportApk(packageName: String, destDirectory: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Any failure, such as an unknown package, a missing file or a write error, is
            // returned as Result.failure rather than thrown.
            runCatching {
                val info = pm.getApplicationInfo(packageName, 0)
                val source = File(info.publicSourceDir)
                require(source.exists()) { "APK file not readable" }
                // The mkdirs result is ignored. If the directory still does not exist, opening the
                // output stream throws and the export fails.
                val outDir = File(destDirectory).apply { mkdirs() }
                // Characters outside letters, digits, dot, underscore and hyphen become
                // underscores. For example, label My App! with package com.x gives
                // My_App__com.x.apk, and an existing file of that name is overwritten.
                val name = pm.getApplicationLabel(info).toString().replace(Regex("[^A-Za-z0-9._-]"), "_")
                val target = File(outDir, "${name}_${packageName}.apk")
                source.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output, bufferSize = 8 * 1024)
                    }
                }
                target.absolutePath
            }
        }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun buildPermissionsList(pkg: PackageInfo?): List<PermissionDetail> {
        // A null package or one that requests no permissions yields an empty list.
        val requested = pkg?.requestedPermissions ?: return emptyList()
        val grantedFlags = pkg.requestedPermissionsFlags
        val result = ArrayList<PermissionDetail>(requested.size)

        // Grant state comes from the parallel flags array at the same index. A missing or shorter
        // array counts as not granted.
        requested.forEachIndexed { index, permission ->
            val granted = grantedFlags != null && index < grantedFlags.size &&
                (grantedFlags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
            val (title, description) = resolveFriendlyPermission(permission)
            result.add(
                PermissionDetail(
                    name = permission,
                    friendlyTitle = title,
                    description = description,
                    category = categorizePermission(permission),
                    isGranted = granted
                )
            )
        }

        // Granted permissions come first, then categories alphabetically, then titles
        // alphabetically.
        return result.sortedWith(compareBy({ !it.isGranted }, { it.category }, { it.friendlyTitle }))
    }

    /**
     * Map raw Android constants to human-readable title and description.
     * Uses the curated table first, then platform-declared metadata, then a
     * prettified form of the constant name.
     */
    private fun resolveFriendlyPermission(fullName: String): Pair<String, String> {
        // For example, android.permission.CAMERA gives CAMERA. The curated table is keyed by this
        // short name, so any permission ending in .CAMERA gets the same curated text.
        val short = fullName.substringAfterLast('.')

        // 1) Curated, hand-maintained names for commonly requested permissions.
        KNOWN_PERMISSION_LABELS[short]?.let { return it }

        // 2) Platform metadata. The declared label is used unless it looks like the raw
        //    constant; the declared description is used whenever it is present.
        val info = runCatching { pm.getPermissionInfo(fullName, 0) }.getOrNull()
        // A declared label is rejected if it is blank, equals the full name, or contains an
        // underscore, since those look like raw constants.
        val label = info?.loadLabel(pm)?.toString()?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals(fullName, ignoreCase = true) && !it.contains('_') }
            ?.replaceFirstChar { it.uppercase() }
        // An empty description here is replaced with the generic text on return.
        val description = info?.loadDescription(pm)?.toString()?.trim().orEmpty()

        // 3) Last resort: prettify the short constant name.
        val title = label ?: short.lowercase()
            .split('_')
            .filter { it.isNotBlank() }
            .joinToString(" ") { token -> token.replaceFirstChar { c -> c.uppercase() } }

        // Every permission thus gets a non-blank title and description.
        return title to description.ifBlank { "Declared permission: $short" }
    }

    /**
     * The first matching branch wins, with case-sensitive substring checks on the full name. For
     * example, ACCESS_MEDIA_LOCATION becomes Location, not Storage, and BLUETOOTH_CONNECT becomes
     * Network. Anything unmatched falls into System.
     */
    private fun categorizePermission(p: String): String = when {
        p.contains("CAMERA") -> "Camera"
        p.contains("LOCATION") -> "Location"
        p.contains("RECORD_AUDIO") || p.contains("MICROPHONE") || p.contains("AUDIO") -> "Audio"
        p.contains("STORAGE") || p.contains("MEDIA") || p.contains("FILES") -> "Storage"
        p.contains("CONTACT") || p.contains("SMS") || p.contains("CALL") || p.contains("PHONE") -> "Identity"
        p.contains("BLUETOOTH") || p.contains("WIFI") || p.contains("NETWORK") || p.contains("INTERNET") -> "Network"
        p.contains("NOTIFICATION") -> "Alerts"
        else -> "System"
    }

    /**
     * Reads details and digests of the first signing certificate of the given package.
     * Uses SigningInfo on API 28+, falls back to the legacy signatures array on
     * older platforms.
     */
    private fun readSigningInfo(packageName: String): ApkSigningInfo? {
        // Any failure, such as an unknown package or an unparsable certificate, yields null.
        return runCatching {
            // On API 28+, apkContentsSigners is read from SigningInfo; older platforms use the
            // deprecated signatures array. Only the first signer is used either way.
            val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pkgInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pkgInfo.signatures ?: emptyArray()
            }
            // This return leaves readSigningInfo itself, since runCatching is inline, so an
            // unsigned result is null rather than an exception.
            if (sigs.isEmpty()) return null

            // The signature bytes are the DER-encoded certificate, which the X.509 factory parses
            // directly.
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(sigs[0].toByteArray())) as X509Certificate

            // Locale.US keeps digits ASCII; the times are formatted in the device's default time
            // zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            ApkSigningInfo(
                subject = cert.subjectX500Principal.name,
                issuer = cert.issuerX500Principal.name,
                validFrom = fmt.format(cert.notBefore),
                validUntil = fmt.format(cert.notAfter),
                sha1Fingerprint = cert.encoded.digestHex("SHA-1"),
                sha256Fingerprint = cert.encoded.digestHex("SHA-256"),
                scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    "APK Signature v2/v3" else "APK Signature v1"
            )
        }.getOrNull()
    }

    /**
     * The hash is taken over the encoded certificate, not the APK. Each byte becomes two uppercase
     * hex digits joined by colons, for example 0A:FF, so SHA-1 gives 20 pairs.
     */
    private fun ByteArray.digestHex(alg: String): String {
        val digest = MessageDigest.getInstance(alg).digest(this)
        return digest.joinToString(":") { String.format("%02X", it) }
    }

    /**
     * Produces a readable pseudo-manifest from the package info; it is not
     * decoded from the APK.
     */
    private fun buildManifestXml(summary: AppSummary, pkg: PackageInfo?): String {
        // Without package info, the result is a single XML comment instead of a manifest.
        if (pkg == null) return "<!-- Unable to inspect package manifest -->"

        val sb = StringBuilder()
        sb.appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        // Package name, version and label come from the summary passed in, not from pkg, so they
        // match what the list showed.
        sb.appendLine("<manifest package=\"${summary.packageName}\"")
        sb.appendLine("    versionName=\"${summary.versionName}\" versionCode=\"${summary.versionCode}\">")

        // Permissions and each component kind are emitted in the order PackageManager returned
        // them; absent arrays emit nothing.
        pkg.requestedPermissions?.forEach { permission ->
            sb.appendLine("  <uses-permission android:name=\"$permission\" />")
        }

        sb.appendLine("  <application android:label=\"${summary.name}\">")
        pkg.activities?.forEach { act ->
            sb.appendLine("    <activity android:name=\"${act.name}\" android:exported=\"${act.exported}\" />")
        }
        pkg.services?.forEach { svc ->
            sb.appendLine("    <service android:name=\"${svc.name}\" android:exported=\"${svc.exported}\" />")
        }
        pkg.receivers?.forEach { r ->
            sb.appendLine("    <receiver android:name=\"${r.name}\" android:exported=\"${r.exported}\" />")
        }
        pkg.providers?.forEach { p ->
            sb.appendLine("    <provider android:name=\"${p.name}\" android:authorities=\"${p.authority}\" android:exported=\"${p.exported}\" />")
        }
        sb.appendLine("  </application>")
        sb.appendLine("</manifest>")

        return sb.toString()
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, with no copy made.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Sizes below 128 are raised to 128, which also covers drawables reporting -1 for no
        // intrinsic size. For example, a 96x96 icon renders at 128x128.
        val w = drawable.intrinsicWidth.coerceAtLeast(128)
        val h = drawable.intrinsicHeight.coerceAtLeast(128)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Bounds span the whole canvas, so the drawable scales to fill the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }

    /**
     * The curated table lives in the companion, so all instances share a single map.
     */
    companion object {
        /**
         * Curated titles and descriptions for common Android permissions,
         * keyed by the short permission name.
         */
        private val KNOWN_PERMISSION_LABELS: Map<String, Pair<String, String>> = mapOf(
            "INTERNET" to ("Full Internet Access" to "Allows network sockets and web connections"),
            "ACCESS_NETWORK_STATE" to ("View Network Status" to "Check Wi-Fi or mobile data connectivity"),
            "ACCESS_WIFI_STATE" to ("View Wi-Fi Connections" to "Read active Wi-Fi network state"),
            "CAMERA" to ("Take Pictures & Video" to "Access device camera sensors"),
            "RECORD_AUDIO" to ("Record Microphone Audio" to "Capture voice or ambient sound"),
            "ACCESS_FINE_LOCATION" to ("Precise GPS Location" to "Access exact device coordinates"),
            "ACCESS_COARSE_LOCATION" to ("Approximate Location" to "Estimate location from Wi-Fi/cell"),
            "ACCESS_BACKGROUND_LOCATION" to ("Background Location" to "Read location while app is closed"),
            "POST_NOTIFICATIONS" to ("Show Notifications" to "Display alerts in the status bar"),
            "SYSTEM_ALERT_WINDOW" to ("Display Over Other Apps" to "Draw floating windows above other apps"),
            "MANAGE_EXTERNAL_STORAGE" to ("All Files Access" to "Read & edit any file in shared storage"),
            "READ_EXTERNAL_STORAGE" to ("Read Storage" to "Read media and files on storage"),
            "WRITE_EXTERNAL_STORAGE" to ("Write Storage" to "Save and modify files on storage"),
            "READ_MEDIA_IMAGES" to ("Read Photos & Images" to "View gallery photos"),
            "READ_MEDIA_VIDEO" to ("Read Videos" to "View stored video files"),
            "READ_MEDIA_AUDIO" to ("Read Music & Audio" to "Access audio library files"),
            "READ_CONTACTS" to ("Read Contacts" to "Access address book entries"),
            "WRITE_CONTACTS" to ("Modify Contacts" to "Add or edit address book entries"),
            "CALL_PHONE" to ("Make Phone Calls" to "Directly initiate voice calls"),
            "READ_PHONE_STATE" to ("Read Phone Identity" to "Check cellular state and carrier info"),
            "BLUETOOTH_CONNECT" to ("Connect Bluetooth Devices" to "Pair and route audio over Bluetooth"),
            "BLUETOOTH_SCAN" to ("Scan Nearby Bluetooth" to "Discover nearby Bluetooth peripherals"),
            "QUERY_ALL_PACKAGES" to ("Inspect Installed Apps" to "List all apps and packages on device"),
            "REQUEST_INSTALL_PACKAGES" to ("Install APK Packages" to "Prompt to install downloaded apps"),
            "FOREGROUND_SERVICE" to ("Run Background Service" to "Keep active tasks running persistently"),
            "WAKE_LOCK" to ("Prevent Device Sleep" to "Keep CPU awake during active tasks"),
            "RECEIVE_BOOT_COMPLETED" to ("Run at Startup" to "Initialize background tasks after reboot"),
            "VIBRATE" to ("Control Vibration" to "Trigger haptic feedback and alerts"),
            "WRITE_SECURE_SETTINGS" to ("Modify System Settings" to "Privileged ADB/system toggle control")
        )
    }
}
