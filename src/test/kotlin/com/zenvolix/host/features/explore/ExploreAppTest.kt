/*
 * Drives the Explore screens from Home and checks what they leave behind: the view model's index
 * and detail, and the activities, toasts, clipboard, shortcuts and files the system shadows
 * record. openExplore always goes first; it installs a user app with two activities, three
 * permissions, a signer and further components, plus a system app, then waits for the list. The
 * launch test also saves an ADB endpoint before start, so ADB launches have somewhere to go. Tests
 * that need more packages install them before or after openExplore, and the list only shows later
 * installs after a refresh.
 */
package com.zenvolix.host.features.explore

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import android.content.Intent
import android.content.pm.PermissionInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.ui.screens.StudioAppDriver
import com.zenvolix.host.ui.screens.StudioRoute
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Explore jobs 1–5, each from MainActivity on apps installed through the package manager's shadow. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class ExploreAppTest {

    /**
     * The rule launches no activity of its own; the screens appear only once app.start() runs.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    /**
     * A getter, so each use fetches the view model again rather than keeping one from before the
     * activity started.
     */
    private val vm get() = app.viewModel(ExploreViewModel::class.java)

    /** The activity the app asked the system to start. */
    private fun started(): Intent {
        // The start can follow the tap asynchronously, so the wait uses peek, which leaves the
        // intent queued; nextStartedActivity then takes it off the queue.
        app.waitUntil { shadowOf(app.app).peekNextStartedActivity() != null }
        return shadowOf(app.app).nextStartedActivity
    }

    @After
    fun close() { app.close() }

    /** Installs a user app and a system app, then opens Explore from its card on Home. */
    private fun openExplore(savedAdbPort: Int? = null) {
        app.freshStore(onboardingDone = true)
        // Saved before start so the app finds the endpoint when it loads; with no port given,
        // nothing is stored.
        savedAdbPort?.let { runBlocking { app.prefs.saveAdbEndpoint("127.0.0.1", it) } }
        // Of the three permissions, CAMERA is the only one denied, so the detail can show both
        // Granted and Denied rows.
        installApp(
            app.app, "com.example.notes", "Beta Notes", listOf("MainActivity", "HiddenDebugActivity"),
            permissions = mapOf(
                "android.permission.INTERNET" to true,
                "android.permission.CAMERA" to false,
                "com.example.notes.permission.EXPORT_NOTE_DATA" to true,
            ),
            signed = true, withOtherComponents = true,
        )
        // A system app, so the default segment hides it until System is picked.
        installApp(app.app, "com.example.alpha", "alpha camera", listOf("CaptureActivity"), system = true)
        app.start()
        app.waitFor(StudioRoute.EXPLORE.subtitle)
        app.tap(StudioRoute.EXPLORE.subtitle)
        app.waitFor("Beta Notes")
    }

    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Resetting after the match means a later check for the same text needs a new toast, not the
     * one already seen.
     */
    private fun toast(text: String) {
        app.waitUntil { ShadowToast.getTextOfLatestToast() == text }
        ShadowToast.reset()
    }

    /** The detail sheet is a window of its own, which the driver's screenshot leaves out. */
    private fun sheetScreenshot(name: String) {
        app.screenshot(name)
        // mViews lists root views in the order their windows were added, so the last is taken to
        // be the open sheet.
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        val sheet = views.last()
        // The bitmap takes the sheet's laid-out size, and drawing into a Canvas renders it without
        // a screen.
        val bitmap = Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888)
        sheet.draw(Canvas(bitmap))
        // FileOutputStream does not create folders, so target/screenshots must already exist.
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Substring match, for values that sit inside a longer line of text.
     */
    private fun has(part: String) = rule.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun clipboardText() =
        app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun segmentsSearchAndRefreshShowTheIndex() {
        openExplore()
        assertFalse(app.shown("alpha camera"))
        // Only the packages installed here are compared. The order is case-insensitive: a plain
        // string sort would put "Beta Notes" before "alpha camera", since 'B' sorts before 'a'.
        val ours = vm.index.value.apps.filter { it.packageName.startsWith("com.example") }
        assertEquals(listOf("alpha camera", "Beta Notes"), ours.map { it.name })

        app.tap("System")
        app.waitUntil { app.shown("alpha camera") && !app.shown("Beta Notes") }
        app.tap("Activities")
        app.waitFor("HiddenDebugActivity")
        // Exported activities first, then by app and name.
        assertEquals(
            listOf("CaptureActivity", "MainActivity", "HiddenDebugActivity"),
            vm.index.value.activities.filter { it.packageName.startsWith("com.example") }.map { it.shortName },
        )
        app.screenshot("explore-list")
        // Searching by package name narrows the activities to the system app's single one.
        search("com.example.alpha")
        app.waitUntil { app.shown("CaptureActivity") && !app.shown("HiddenDebugActivity") }

        app.tap("Apps")
        // Upper-case "BETA" still finds "Beta Notes", so the search ignores case.
        search("BETA")
        app.waitFor("Beta Notes")
        // Installed after the index loaded, so it appears only once the refresh reloads the index.
        installApp(app.app, "com.example.gamma", "Beta Gamma", listOf("StartActivity"))
        rule.onNodeWithContentDescription("Refresh apps").performClick()
        app.waitFor("Beta Gamma")
    }

    @Test
    fun appDetailShowsComponentsPermissionsSignerAndManifestAndCopiesAndSharesIt() {
        openExplore()
        app.tap("Beta Notes")
        app.waitFor("Full Internet Access")
        // The service, receiver and provider come from withOtherComponents, and the subject name
        // from the signer.
        for (text in listOf("Activities (2)", "SyncService", "BootReceiver", "DataProvider", "O=Example,CN=Zenvolix Test")) {
            assertTrue(text, app.shown(text))
        }
        // Granted first, each with its friendly title and category.
        for ((title, category, state) in listOf(
            Triple("Full Internet Access", "Network", "Granted"), Triple("Export Note Data", "System", "Granted"),
            Triple("Take Pictures & Video", "Camera", "Denied"),
        )) rule.onNode(hasText(title) and hasText("$category · ", substring = true) and hasText(state)).assertExists()
        // Tapping the app filled the detail, so it is non-null while the sheet is open.
        val detail = vm.selectedAppDetail.value!!
        assertEquals(listOf("Full Internet Access", "Export Note Data", "Take Pictures & Video"), detail.permissions.map { it.friendlyTitle })
        assertTrue(has("2024-01-15") && has("2034-01-15"))
        // Fingerprints are the certificate's digests, upper-case hex pairs joined by ':'.
        for (alg in listOf("SHA-1", "SHA-256")) {
            // "%02X" gives two digits for every byte, a negative byte included: -1 becomes "FF".
            assertTrue(alg, app.shown(MessageDigest.getInstance(alg).digest(testSigner.encoded).joinToString(":") { "%02X".format(it) }))
        }
        // Parsing also proves the generated manifest is well-formed XML; the counts match the
        // three permissions and two activities installed.
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(detail.manifestXml.toByteArray())).documentElement
        assertEquals(3, xml.getElementsByTagName("uses-permission").length)
        assertEquals(2, xml.getElementsByTagName("activity").length)
        assertEquals("com.example.notes.data", xml.getElementsByTagName("provider").item(0).attributes.getNamedItem("android:authorities").nodeValue)
        sheetScreenshot("explore-detail")

        app.tap("Copy XML")
        assertEquals(detail.manifestXml, clipboardText())
        app.tap("Share XML")
        // Share starts a chooser; the send intent with the XML as EXTRA_TEXT is the chooser's
        // EXTRA_INTENT.
        assertEquals(detail.manifestXml, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun launchesAppsAndActivitiesDirectlyOrThroughAdbAsTheSettingSays() {
        // This machine plays the device and has no `am`: this activity's name has its shell print
        // what am prints for a class that doesn't exist.
        installApp(app.app, "com.example.broken", "Broken", listOf("Gone' 2>/dev/null; echo 'Error: Activity class does not exist"))
        // The saved endpoint gives the ADB launches below a device to connect to.
        openExplore(savedAdbPort = 37160)
        app.tap("Activities")
        app.waitFor("HiddenDebugActivity")
        app.tap("HiddenDebugActivity")
        app.tap("Launch")
        // Launch starts the activity in-process by its component, even though it is not the app's
        // main entry.
        assertEquals("com.example.notes.HiddenDebugActivity", started().component!!.className)

        // Removed since the list loaded: the OS refuses it.
        shadowOf(app.app.packageManager).removePackage("com.example.alpha")
        // With activity checks on, starting an intent that no longer resolves throws
        // ActivityNotFoundException, which the screen turns into the toast below.
        shadowOf(app.app).checkActivities(true)
        app.tap("CaptureActivity")
        app.tap("Launch")
        toast("Blocked by OS (ActivityNotFoundException). Try Launch via ADB.")

        app.tap("HiddenDebugActivity")
        app.tap("ADB Launch")
        toast("Launched via ADB")
        // An ADB launch goes through the shell, so the app itself queues no started activity.
        assertNull(shadowOf(app.app).nextStartedActivity)
        app.tap("Gone' 2>/dev/null; echo 'Error: Activity class does not exist")
        app.tap("ADB Launch")
        // The shell's error line comes back as the toast.
        toast("Error: Activity class does not exist")

        rule.onNodeWithContentDescription("Settings").performClick()
        app.waitFor("Launch through ADB")
        app.tap("Launch through ADB")
        // Waits until the toggle has been written to the preference flow before leaving Settings.
        app.waitUntil { runBlocking { app.prefs.exploreDefaultAdbFlow.first() } }
        app.tap("Back")
        app.waitFor("MainActivity")
        app.tap("MainActivity")
        app.tap("Launch")
        // With the setting on, the plain Launch button now goes through ADB too.
        toast("Launched via ADB")
        assertNull(shadowOf(app.app).nextStartedActivity)

        app.tap("Apps")
        app.tap("Beta Notes")
        app.waitFor("Export APK")
        // MainActivity's own Launch shows in the detail too, as it is still the selected activity.
        rule.onAllNodesWithText("Launch")[0].performClick()
        assertEquals("com.example.notes.MainActivity", started().component!!.className)
    }

    @Test
    fun pinHomeShortcutAsksTheLauncherToPinTheActivity() {
        openExplore()
        app.tap("Activities")
        app.waitFor("HiddenDebugActivity")
        app.tap("HiddenDebugActivity")
        app.tap("Pin Home Shortcut")
        toast("Shortcut pinned to launcher")
        // single() also asserts exactly one shortcut was pinned.
        val pinned = app.app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        // The long label joins the app's name and the activity's short name with " · ".
        assertEquals("Beta Notes · HiddenDebugActivity", pinned.longLabel)
        assertEquals("com.example.notes.HiddenDebugActivity", pinned.intent!!.component!!.className)
    }

    @Test
    fun exportsTheApkToDownloadsAndSharesItThroughTheFileProvider() {
        openExplore()
        app.tap("Beta Notes")
        app.waitFor("Export APK")
        app.tap("Export APK")
        toast("Exported APK to Downloads")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file name is the label with its space made an underscore, then the package name; its
        // bytes must match the installed APK exactly.
        assertArrayEquals("apk of com.example.notes".toByteArray(), File(downloads, "Beta_Notes_com.example.notes.apk").readBytes())

        app.tap("Share APK")
        val uri = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri comes from the app's FileProvider, not a raw file path.
        assertEquals("com.zenvolix.host.fileprovider", uri.authority)
        // Reading through the content resolver shows the provider serves the exported file.
        assertEquals("apk of com.example.notes", app.app.contentResolver.openInputStream(uri)!!.readBytes().decodeToString())
    }

    @Test
    fun permissionTitlesComeFromTheTableThePlatformOrTheConstantName() {
        // A lower-case label with a description, to see how a platform label is shown.
        shadowOf(app.app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = "com.example.SYNC_NOTES"; nonLocalizedLabel = "sync notes"; nonLocalizedDescription = "Syncs your notes"
        })
        // A label that is just the constant's last part and has no description.
        shadowOf(app.app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = "com.example.RAW_LABEL"; nonLocalizedLabel = "RAW_LABEL"
        })
        installApp(app.app, "com.example.perms", "Perms", permissions = listOf(
            "android.permission.WAKE_LOCK", "com.example.SYNC_NOTES", "com.example.RAW_LABEL",
        ).associateWith { true })
        // Used directly, with no screen, so the titles come from loadIndex and inspectApp alone.
        val repo = ExploreRepository(app.app)
        val summary = runBlocking { repo.loadIndex() }.apps.first { it.name == "Perms" }
        val perms = runBlocking { repo.inspectApp(summary) }.permissions.associateBy { it.name }

        // WAKE_LOCK's title comes from the built-in table, not from any label.
        assertEquals("Prevent Device Sleep", perms.getValue("android.permission.WAKE_LOCK").friendlyTitle)
        // The platform label is used with its first letter upper-cased, and its description is
        // kept as given.
        assertEquals("Sync notes" to "Syncs your notes", perms.getValue("com.example.SYNC_NOTES").let { it.friendlyTitle to it.description })
        // A label that is just the constant is skipped for the prettified name.
        assertEquals("Raw Label" to "Declared permission: RAW_LABEL", perms.getValue("com.example.RAW_LABEL").let { it.friendlyTitle to it.description })
    }
}
