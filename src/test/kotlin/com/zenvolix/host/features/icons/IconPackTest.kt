package com.zenvolix.host.features.icons

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.features.tools.ToolsViewModel
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The pack read from res/xml through ToolsViewModel, and its PNG export and share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = ToolsViewModel(app)

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun loaded(): List<IconItem> {
        vm.loadIconsIfNeeded()
        settle { vm.icons.value.isNotEmpty() && !vm.iconsLoading.value }
        return vm.icons.value
    }

    @Test
    fun loadsThePackWithNamesCategoriesMappingsAndTop240Marks() {
        val icons = loaded()
        assertEquals(
            listOf(
                Triple("Whatsapp", "Social", true), Triple("Google Maps", "Google", true),
                Triple("Spotify", "Media", true), Triple("Github", "Dev", true),
                Triple("Paypal", "Finance", true), Triple("Calculator", "General", false)
            ),
            icons.map { Triple(it.displayName, it.category, it.isTop240) }
        )
        val whatsapp = icons.first()
        assertEquals("com.whatsapp" to "com.whatsapp.Main", whatsapp.mappedPackage to whatsapp.mappedActivity)
        assertNull(icons[3].mappedActivity)
        assertNull(icons[4].mappedPackage)
    }

    @Test
    fun exportsA512PngIntoDownloads() {
        vm.exportIcon(loaded()[1])
        settle { vm.toastMessage.value != null }
        assertEquals("Saved to Downloads/NexoraIcons/google_maps.png", vm.toastMessage.value)
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "NexoraIcons/google_maps.png"
        )
        // Read back by the JVM's own decoder, which needs none of Android's file-descriptor access.
        val png = ImageIO.read(file)
        assertEquals(512 to 512, png.width to png.height)
        // The placeholder is a blue square, so the middle of the export is that blue.
        assertEquals(0xFF4285F4.toInt(), png.getRGB(256, 256))
    }

    @Test
    fun sharesThePngThroughTheFileProviderChooser() {
        vm.shareIcon(loaded()[0])
        val chooser = run {
            var started: Intent? = null
            settle { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            started!!
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.zenvolix.host.fileprovider/shared_icons/whatsapp.png", uri.toString())
        assertTrue(File(app.cacheDir, "shared_icons/whatsapp.png").length() > 0)
        assertNull(vm.toastMessage.value)
    }
}
