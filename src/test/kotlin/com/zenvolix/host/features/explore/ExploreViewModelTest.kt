package com.zenvolix.host.features.explore

import android.app.Application
import android.content.Intent
import android.content.pm.PermissionInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.core.adb.waitFor
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var notes: AppSummary

    private fun newViewModel(): ExploreViewModel = ExploreViewModel(app).also { vm ->
        waitFor { vm.index.value.apps.isNotEmpty() }
    }

    private fun ExploreViewModel.awaitToast(): String {
        waitFor { toastMessage.value != null }
        return toastMessage.value!!.also { clearToast() }
    }

    @Before
    fun install() {
        newAppProcess()
        installApp(
            app, "com.example.notes", "Beta Notes", listOf("MainActivity", "HiddenDebugActivity"),
            permissions = mapOf(
                "android.permission.INTERNET" to true,
                "android.permission.CAMERA" to false,
                "com.example.notes.permission.EXPORT_NOTE_DATA" to true,
            ),
            signed = true, withOtherComponents = true,
        )
        installApp(app, "com.example.alpha", "alpha camera", listOf("CaptureActivity"), system = true)
        notes = runBlocking { ExploreRepository(app).loadIndex() }.apps.first { it.packageName == "com.example.notes" }
    }

    @Test
    fun indexSortsAppsByNameListsExportedActivitiesFirstAndRefreshes() {
        val vm = newViewModel()
        val ours = vm.index.value.apps.filter { it.packageName.startsWith("com.example") }
        assertEquals(listOf("alpha camera", "Beta Notes"), ours.map { it.name })
        assertEquals(listOf(true, false), ours.map { it.isSystemApp })
        assertEquals(2, ours[1].activityCount)
        assertEquals("apk of com.example.notes".length.toLong(), ours[1].apkSize)

        val activities = vm.index.value.activities.filter { it.packageName.startsWith("com.example") }
        assertEquals(listOf("CaptureActivity", "MainActivity", "HiddenDebugActivity"), activities.map { it.shortName })

        installApp(app, "com.example.gamma", "Gamma", listOf("StartActivity"))
        vm.refresh()
        waitFor { vm.index.value.apps.any { it.name == "Gamma" } }
    }

    @Test
    fun inspectListsComponentsPermissionsSignerAndManifest() {
        val vm = newViewModel()
        vm.inspectApp(notes)
        waitFor { vm.selectedAppDetail.value != null }
        val detail = vm.selectedAppDetail.value!!

        assertEquals(listOf("MainActivity", "HiddenDebugActivity"), detail.activities.map { it.shortName })
        assertEquals(listOf(ComponentKind.SERVICE, ComponentKind.RECEIVER, ComponentKind.PROVIDER),
            (detail.services + detail.receivers + detail.providers).map { it.kind })
        assertEquals("com.example.notes.data", detail.providers.single().authority)
        // Granted first, then by category and title.
        assertEquals(
            listOf("Full Internet Access" to "Network", "Export Note Data" to "System", "Take Pictures & Video" to "Camera"),
            detail.permissions.map { it.friendlyTitle to it.category },
        )
        assertEquals(listOf(true, true, false), detail.permissions.map { it.isGranted })

        val signer = detail.signingInfo!!
        assertEquals("O=Example,CN=Zenvolix Test", signer.subject)
        assertEquals(signer.subject, signer.issuer)
        assertEquals("2024-01-15", signer.validFrom.take(10))
        assertEquals("2034-01-15", signer.validUntil.take(10))

        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(detail.manifestXml.toByteArray())).documentElement
        assertEquals(3, xml.getElementsByTagName("uses-permission").length)
        assertEquals(2, xml.getElementsByTagName("activity").length)
        assertEquals("com.example.notes.data", xml.getElementsByTagName("provider").item(0).attributes.getNamedItem("android:authorities").nodeValue)

        vm.closeAppDetail()
        assertNull(vm.selectedAppDetail.value)
    }

    @Test
    fun fingerprintsAreColonSeparatedUppercaseDigestsOfTheCertificate() {
        val signer = runBlocking { ExploreRepository(app).inspectApp(notes) }.signingInfo!!
        fun expected(alg: String) = MessageDigest.getInstance(alg).digest(testSigner.encoded)
            .joinToString(":") { "%02X".format(it) }
        assertEquals(expected("SHA-1"), signer.sha1Fingerprint)
        assertEquals(expected("SHA-256"), signer.sha256Fingerprint)
        assertTrue(signer.sha1Fingerprint.matches(Regex("([0-9A-F]{2}:){19}[0-9A-F]{2}")))
    }

    @Test
    fun permissionTitlesComeFromTheTableThePlatformOrTheConstantName() {
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = "com.example.SYNC_NOTES"; nonLocalizedLabel = "sync notes"; nonLocalizedDescription = "Syncs your notes"
        })
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = "com.example.RAW_LABEL"; nonLocalizedLabel = "RAW_LABEL"
        })
        installApp(app, "com.example.perms", "Perms", permissions = listOf(
            "android.permission.WAKE_LOCK", "com.example.SYNC_NOTES", "com.example.RAW_LABEL",
        ).associateWith { true })
        val summary = runBlocking { ExploreRepository(app).loadIndex() }.apps.first { it.name == "Perms" }
        val perms = runBlocking { ExploreRepository(app).inspectApp(summary) }.permissions.associateBy { it.name }

        assertEquals("Prevent Device Sleep", perms.getValue("android.permission.WAKE_LOCK").friendlyTitle)
        assertEquals("Sync notes" to "Syncs your notes", perms.getValue("com.example.SYNC_NOTES").let { it.friendlyTitle to it.description })
        // A label that is just the constant is skipped for the prettified name.
        assertEquals("Raw Label" to "Declared permission: RAW_LABEL", perms.getValue("com.example.RAW_LABEL").let { it.friendlyTitle to it.description })
    }

    @Test
    fun launchAppStartsTheLauncherActivity() {
        val vm = newViewModel()
        vm.launchApp("com.example.notes")
        assertEquals("com.example.notes.MainActivity", shadowOf(app).nextStartedActivity.component!!.className)

        vm.launchApp("com.example.missing")
        assertTrue(vm.awaitToast().contains("com.example.missing"))
    }

    @Test
    fun launchDirectStartsTheComponentAndReportsARefusal() {
        val vm = newViewModel()
        vm.launchDirect("com.example.notes", "com.example.notes.HiddenDebugActivity", "android.intent.action.VIEW", "zen://note/1")
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.example.notes.HiddenDebugActivity", started.component!!.className)
        assertEquals(Uri.parse("zen://note/1"), started.data)

        shadowOf(app).checkActivities(true)
        vm.launchDirect("com.example.notes", "com.example.notes.Gone")
        assertEquals("Blocked by OS (ActivityNotFoundException). Try Launch via ADB.", vm.awaitToast())
    }

    @Test
    fun launchViaAdbTreatsAnErrorInTheOutputAsAFailure() {
        runBlocking { AdbEngine.getInstance(app).connectAuto("127.0.0.1", 37140) }
        val vm = newViewModel()
        // This machine plays the device and has no `am`: the quote ends am's component argument,
        // silences the missing command and has the device's shell print what am prints for a class
        // that doesn't exist (on exit code 0).
        vm.launchViaAdb("com.example.notes", "Gone' 2>/dev/null; echo 'Error: Activity class {com.example.notes/Gone} does not exist.")
        assertEquals("Error: Activity class {com.example.notes/Gone} does not exist.", vm.awaitToast())
    }

    @Test
    fun pinShortcutAsksTheLauncherToPinTheActivity() {
        val vm = newViewModel()
        val entry = vm.index.value.activities.first { it.shortName == "HiddenDebugActivity" }
        vm.pinShortcut(entry)
        assertEquals("Shortcut pinned to launcher", vm.awaitToast())
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Beta Notes · HiddenDebugActivity", pinned.longLabel)
        assertEquals("com.example.notes.HiddenDebugActivity", pinned.intent!!.component!!.className)
    }

    @Test
    fun exportApkCopiesItToDownloads() {
        val vm = newViewModel()
        vm.exportApk("com.example.notes")
        assertEquals("Exported APK to Downloads", vm.awaitToast())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertArrayEquals("apk of com.example.notes".toByteArray(), File(downloads, "Beta_Notes_com.example.notes.apk").readBytes())
    }

    @Test
    fun shareApkOffersItThroughTheFileProvider() {
        val vm = newViewModel()
        vm.shareApk("com.example.notes")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zenvolix.host.fileprovider", uri.authority)
        assertEquals("apk of com.example.notes", app.contentResolver.openInputStream(uri)!!.readBytes().decodeToString())
    }
}
