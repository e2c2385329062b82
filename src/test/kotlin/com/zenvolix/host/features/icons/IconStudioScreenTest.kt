/*
 * Drives the app's Icons screen through the real activity and checks what a user sees and gets.
 * Each test starts from a fresh store with onboarding marked done, waits for Home, then opens
 * Icons and waits for the first grid entry. From there, each test covers one of four jobs: the
 * grid and its "Top 240" marks, text search with category chips, PNG export into Downloads, and
 * sharing through a chooser. The compose rule and the driver are shared by every step, and the
 * driver must be closed after each test.
 */
package com.zenvolix.host.features.icons

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Icons jobs 1–4 from MainActivity: the pack's grid, its search and filter, PNG export and share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class IconStudioScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * All navigation, waiting and screenshots go through this driver, which is built on the same
     * rule the tests query directly.
     */
    private val app = StudioAppDriver(rule)

    @Before
    fun openIcons() {
        // The store is reset before start so every test begins from the same settings, with
        // onboarding already passed.
        app.freshStore(onboardingDone = true)
        app.start()
        app.waitFor("Access & Privileges")
        app.tap("Icons")
        // Waiting for the first entry ensures the grid has loaded before any test queries or
        // clicks it.
        app.waitFor("Whatsapp")
    }

    @After
    fun close() { app.close() }

    private fun search(text: String) {
        // Only one text field exists on the screen, so matching by set-text action reaches the
        // search box.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        // The test clock is moved 300 ms forward so that any delay the search waits before
        // filtering has passed.
        rule.mainClock.advanceTimeBy(300)
    }

    @Test
    fun gridShowsNamesCategoriesAndTop240Marks() {
        // Names and category labels are checked together, such as "Whatsapp" with "Social" and
        // "Paypal" with "Finance".
        listOf("Whatsapp", "Social", "Google Maps", "Google", "Spotify", "Media", "Github", "Paypal", "Finance", "Calculator")
            .forEach { assertTrue(it, app.shown(it)) }
        // Calculator lies past the first 240 items of appfilter.xml.
        assertEquals(5, rule.onAllNodesWithText("Top 240").fetchSemanticsNodes().size)
        app.screenshot("icons")
    }

    @Test
    fun searchFilterEmptyStateAndAllIconsReset() {
        search("maps")
        app.waitUntil { !app.shown("Whatsapp") }
        assertTrue(app.shown("Google Maps"))
        // Clearing the text first means the chip filter is checked on its own, without the earlier
        // "maps" query.
        search("")
        // The chip row scrolls sideways and Dev lies past its edge: clicked as accessibility does.
        rule.onNode(hasText("Dev") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitUntil { !app.shown("Spotify") }
        assertTrue(app.shown("Github"))
        search("zzz")
        app.waitFor("No icons found")
        app.tap("All Icons")
        // The last condition shows that "All Icons" also cleared the typed "zzz", not just the
        // chip.
        app.waitUntil { app.shown("Calculator") && app.shown("Whatsapp") && !app.shown("zzz") }
    }

    @Test
    fun exportsA512PngIntoDownloadsAndToastsItsName() {
        // The second Export button is used, and the toast names the file it belongs to as
        // google_maps.png.
        rule.onAllNodesWithText("Export PNG")[1].performClick()
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "Saved to Downloads/NexoraIcons/google_maps.png" }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Read back by the JVM's own decoder, which needs none of Android's file-descriptor access.
        val png = ImageIO.read(File(downloads, "NexoraIcons/google_maps.png"))
        assertEquals(512 to 512, png.width to png.height)
        // The placeholder is a blue square, so the middle of the export is that blue.
        assertEquals(0xFF4285F4.toInt(), png.getRGB(256, 256))
    }

    @Test
    fun sharesThePngThroughTheFileProviderChooser() {
        // The first Share button belongs to Whatsapp, as the URI checked below shows.
        rule.onAllNodesWithText("Share")[0].performClick()
        var chooser: Intent? = null
        app.waitUntil {
            // Every queued started activity is drained until none is left, and the last chooser
            // intent seen is kept.
            generateSequence { shadowOf(app.app).nextStartedActivity }
                .forEach { if (it.action == Intent.ACTION_CHOOSER) chooser = it }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.zenvolix.host.fileprovider/shared_icons/whatsapp.png", uri.toString())
        // The content URI must point to a real, non-empty file in the cache directory that the
        // file provider serves.
        assertTrue(File(app.app.cacheDir, "shared_icons/whatsapp.png").length() > 0)
        // A successful share shows no toast at all.
        assertFalse(ShadowToast.shownToastCount() > 0)
    }
}
