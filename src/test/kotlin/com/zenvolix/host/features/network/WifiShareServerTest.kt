package com.zenvolix.host.features.network

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.data.zenvolixDataStore
import com.zenvolix.host.features.tools.ToolsViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The Wi-Fi Share server, started through ToolsViewModel and reached over loopback HTTP. Native
 * graphics, as the screen tests use, so both share one sandbox and load Netty once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WifiShareServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val root = Environment.getExternalStorageDirectory()
    private val share = File(root, "share").apply { mkdirs() }
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var vm: ToolsViewModel

    private class Reply(val code: Int, val text: String, val conn: HttpURLConnection)

    @Before
    fun setUp() {
        runBlocking { app.zenvolixDataStore.edit { it.clear() } }
        vm = ToolsViewModel(app)
        // Lets the view model's first reads of the (cleared) settings land before the test sets its own.
        quiet()
        vm.setPortText("$port")
    }

    @After
    fun tearDown() {
        WifiShareServerHolder.getInstance().stopServer()
        // DataStore runs an edit's transform on the caller's (main) dispatcher: one left queued
        // on this test's looper would hold the shared store's writer for every later test.
        quiet()
    }

    private fun quiet() {
        val until = System.currentTimeMillis() + 300
        settle { System.currentTimeMillis() > until }
    }

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun toggle(running: Boolean) {
        vm.toggleWifiServer()
        settle { vm.serverRunning.value == running && !vm.isWifiToggling.value }
    }

    private fun http(
        method: String, path: String, body: ByteArray? = null, type: String? = null,
        cookie: String? = null, at: Int = port
    ): Reply {
        val conn = URL("http://127.0.0.1:$at$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.instanceFollowRedirects = false
        cookie?.let { conn.setRequestProperty("Cookie", it) }
        type?.let { conn.setRequestProperty("Content-Type", it) }
        if (body != null || method == "POST") {
            conn.doOutput = true
            conn.outputStream.use { it.write(body ?: ByteArray(0)) }
        }
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        return Reply(conn.responseCode, stream?.use { it.readBytes().decodeToString() }.orEmpty(), conn)
    }

    @Test
    fun startsBrowsesDownloadsAndStops() {
        File(share, "docs").mkdirs()
        File(share, "docs/a.txt").writeText("hello")
        toggle(running = true)
        assertTrue(vm.activeUrl.value!!.endsWith(":$port"))
        assertNull(vm.activePin.value)

        val page = http("GET", "/?path=share").text
        assertTrue(page.contains("""<a class="name" href="/?path=share%2Fdocs">📁 docs</a>"""))
        assertTrue(page.contains("""<a href="/?path=share">share</a>"""))
        assertTrue(page.contains("1 items · "))
        assertEquals("hello", http("GET", "/download?path=share/docs/a.txt").text)

        toggle(running = false)
        assertNull(vm.activeUrl.value)
    }

    @Test
    fun pinGuardsPagesAndApiUntilTheRightPinSetsTheCookie() {
        vm.setRequirePin(true)
        vm.setCustomPinText("43x21")
        toggle(running = true)
        assertEquals("4321", vm.activePin.value)

        assertTrue(http("GET", "/").text.contains("PIN Required"))
        assertEquals(401, http("GET", "/download?path=share").code)
        val form = "application/x-www-form-urlencoded"
        assertEquals(401, http("POST", "/auth", "pin=1111".toByteArray(), form).code)
        val ok = http("POST", "/auth", "pin=4321".toByteArray(), form)
        assertEquals(302, ok.code)
        val cookie = ok.conn.getHeaderField("Set-Cookie").substringBefore(';')
        assertTrue(http("GET", "/", cookie = cookie).text.contains("Zenvolix Workspace Share"))
    }

    @Test
    fun uploadsIntoAFolderAndIsRefusedOnceUploadsAreOff() {
        val boundary = "b0und"
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n" +
            "Content-Type: text/plain\r\n\r\nuploaded\r\n--$boundary--\r\n").toByteArray()
        val type = "multipart/form-data; boundary=$boundary"
        toggle(running = true)
        assertEquals(302, http("POST", "/upload?path=share", body, type).code)
        assertEquals("uploaded", File(share, "up.txt").readText())

        toggle(running = false)
        vm.setAllowUploads(false)
        toggle(running = true)
        assertEquals(403, http("POST", "/upload?path=share", body, type).code)
    }

    @Test
    fun createsRenamesDeletesZipsAndUnzips() {
        toggle(running = true)
        assertEquals(200, http("POST", "/create-folder?path=share&name=box").code)
        assertEquals(200, http("POST", "/create-file?path=share%2Fbox&name=n.txt").code)
        assertEquals(200, http("POST", "/rename?path=share%2Fbox%2Fn.txt&newName=m.txt").code)
        assertTrue(File(share, "box/m.txt").isFile)

        assertEquals(200, http("POST", "/zip?path=share%2Fbox").code)
        File(share, "box").deleteRecursively()
        assertEquals(200, http("POST", "/unzip?path=share%2Fbox.zip").code)
        assertTrue(File(share, "box_extracted").walk().any { it.name == "m.txt" })

        assertEquals(200, http("POST", "/delete?path=share%2Fbox.zip").code)
        assertFalse(File(share, "box.zip").exists())
    }

    @Test
    fun theRootAndPathsOutsideItAreRefused() {
        val outside = File(root.parentFile, "outside.txt").apply { writeText("secret") }
        toggle(running = true)
        assertEquals(400, http("POST", "/delete?path=").code)
        assertEquals(400, http("POST", "/delete?path=..%2Foutside.txt").code)
        assertTrue(root.exists() && outside.exists())
        assertEquals(404, http("GET", "/download?path=..%2Foutside.txt").code)
        assertEquals(302, http("GET", "/?path=..").code)
    }

    @Test
    fun viewsATextFileRawAndSavesNewText() {
        File(share, "note.md").writeText("old")
        toggle(running = true)
        assertEquals("old", http("GET", "/view-raw?path=share%2Fnote.md").text)
        assertEquals(200, http("POST", "/save-file?path=share%2Fnote.md", "new text".toByteArray()).code)
        assertEquals("new text", File(share, "note.md").readText())
    }

    @Test
    fun settingsReachTheNextStart() {
        toggle(running = true)
        toggle(running = false)
        val next = ServerSocket(0).use { it.localPort }
        vm.setPortText("$next")
        vm.setRequirePin(true)
        vm.randomizePin()
        val pin = vm.customPinText.value
        toggle(running = true)
        assertTrue(vm.activeUrl.value!!.endsWith(":$next"))
        assertEquals(pin, vm.activePin.value)
        assertEquals(401, http("GET", "/download?path=x", at = next).code)
    }

    @Test
    fun aFailedStartReportsAndLeavesTheServerStartable() {
        ServerSocket(port).use {
            vm.toggleWifiServer()
            settle { vm.toastMessage.value != null && !vm.isWifiToggling.value }
        }
        assertEquals("Failed to start HTTP server on port $port", vm.toastMessage.value)
        assertFalse(vm.serverRunning.value)
        toggle(running = true)
    }
}
