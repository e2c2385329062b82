/*
 * Drives the Wi-Fi Share screen, then checks the HTTP server it starts by calling it from the test
 * over loopback. Each test opens the screen from Home, sets a free port in the Port field, and
 * starts the server with the button. It reads the shown URL's port and sends plain
 * HttpURLConnection requests to 127.0.0.1. Files are created under external storage's "share"
 * folder before or during the run. Settings reach the server through the preferences flows, so
 * switches and fields are waited on until the stored value changes. The server holder is a
 * singleton that teardown stops, so a server never outlives its test.
 */
package com.zenvolix.host.features.network

import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Wi-Fi Share jobs 1–7 from MainActivity: the server started on the screen, then reached over
 * loopback at the port the screen shows, on files made in external storage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class WifiShareScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    /**
     * The server's paths such as "share/docs" are relative to this root directory.
     */
    private val root = Environment.getExternalStorageDirectory()
    /**
     * The folder is created when the test instance is built, so it exists before any test writes
     * into it.
     */
    private val share = File(root, "share").apply { mkdirs() }
    /**
     * Binding port 0 makes the system pick a free port, which is released at once so the server
     * can take it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The view model is looked up on each access, so the test sees the instance of the activity
     * that is currently running.
     */
    private val tools get() = app.viewModel(ToolsViewModel::class.java)

    @After
    fun close() {
        app.close()
        // The server runs in a process-wide holder, not in the activity, so it must be stopped
        // separately.
        WifiShareServerHolder.getInstance().stopServer()
    }

    /**
     * The connection is kept so tests can read response headers such as Set-Cookie.
     */
    private class Reply(val code: Int, val text: String, val conn: HttpURLConnection)

    // Netty's first start loads a great many classes: longer than the driver's wait on a busy machine.
    private fun await(until: () -> Boolean) {
        /**
         * The deadline is in wall-clock time, because server start-up happens on real threads that
         * the test clock does not drive.
         */
        val end = System.currentTimeMillis() + 180_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.mainClock.advanceTimeBy(50)
            // Idling the main looper lets posted UI and state updates run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            // The short real sleep gives server threads time to make progress.
            Thread.sleep(20)
        }
    }

    /** Opens Wi-Fi Share from Home; [fresh] empties the store first. */
    private fun open(fresh: Boolean = true) {
        if (fresh) app.freshStore(onboardingDone = true)
        app.start()
        app.waitFor("Access & Privileges")
        rule.onAllNodesWithText("Wi-Fi Share").onFirst().performClick()
        app.waitFor("Server Settings")
        // Lets the view model's first reads of the stored settings land before the test sets its own.
        val until = System.currentTimeMillis() + 1000
        // Busy-waits for one real second while the driver keeps pumping the UI.
        app.waitUntil { System.currentTimeMillis() > until }
    }

    // The switches sit beside their titles, unlabelled: 0 is Allow uploads, 1 Require PIN.
    private fun switch(index: Int) {
        // The matching stored flag is read before the click so that the change can be detected.
        val flow = if (index == 0) app.prefs.wifiAllowUploadsFlow else app.prefs.wifiRequirePinFlow
        val was = runBlocking { flow.first() }
        rule.onAllNodes(isToggleable())[index].performClick()
        // Waiting for the stored value to change proves the toggle reached preferences, not just
        // the UI.
        app.waitUntil { runBlocking { flow.first() } != was }
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)

    /** Taps [button], waits until running and gives the loopback address at the shown URL's port. */
    private fun start(button: String = "Start Server"): String {
        app.tap(button)
        await { app.shown("Stop Server") }
        // single() fails unless exactly one node shows a URL with exactly one text.
        val url = rule.onAllNodes(hasText("http://", substring = true)).fetchSemanticsNodes()
            .single().config[SemanticsProperties.Text].single().text
        return "http://127.0.0.1:" + url.substringAfterLast(':')
    }

    private fun stop() {
        app.tap("Stop Server")
        await { app.shown("Start Server") }
    }

    private fun http(base: String, method: String, path: String, body: String? = null, type: String? = null, cookie: String? = null): Reply {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Redirects are not followed, so 302 answers from auth and upload stay visible to the
        // asserts.
        conn.instanceFollowRedirects = false
        cookie?.let { conn.setRequestProperty("Cookie", it) }
        type?.let { conn.setRequestProperty("Content-Type", it) }
        if (method == "POST") {
            conn.doOutput = true
            // A POST with no body sends zero bytes.
            conn.outputStream.use { it.write(body.orEmpty().toByteArray()) }
        }
        // For status codes of 400 or more, HttpURLConnection throws on inputStream, so the body
        // comes from errorStream; that may be null, which gives an empty text.
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        return Reply(conn.responseCode, stream?.use { it.readBytes().decodeToString() }.orEmpty(), conn)
    }

    /** The href of the link whose text begins with [text], as a browser follows it. */
    private fun link(page: String, text: String) =
        Regex("""href="([^"]+)"[^>]*>${Regex.escape(text)}""").find(page)!!.groupValues[1].replace("&amp;", "&")

    @Test
    fun startsFromScreenAndDockShowingUrlAndPinAndStopsAlsoWithItsModule() {
        open()
        type("Port", "$port")
        // Turns Require PIN on, so the start below also shows a PIN.
        switch(1)
        // A port already taken: the start fails, says so, and leaves the server startable.
        ServerSocket(port).use {
            app.tap("Start Server")
            await { ShadowToast.getTextOfLatestToast() == "Failed to start HTTP server on port $port" }
        }
        val base = start()
        assertTrue(base.endsWith(":$port") && app.shown("Running"))
        assertTrue(app.shown(tools.activePin.value!!))
        app.screenshot("wifi-share")
        stop()
        assertFalse(WifiShareServerHolder.getInstance().serverRunning.value)

        // This "Start" label is a second start control, distinct from the "Start Server" button.
        start("Start")
        rule.onNodeWithContentDescription("Modules").performClick()
        app.waitFor("Manage")
        app.tap("Manage")
        app.waitFor("LAN HTTP workspace")
        app.tap("LAN HTTP workspace")
        // Disabling the LAN HTTP workspace module must stop the running server by itself.
        await { !WifiShareServerHolder.getInstance().serverRunning.value }
    }

    @Test
    fun browsesFoldersByTheirLinksAndDownloadsAFile() {
        File(share, "docs").mkdirs()
        File(share, "docs/a.txt").writeText("hello")
        open()
        type("Port", "$port")
        val base = start()
        // The root page links to "share", and that link is followed exactly as a browser would.
        val sharePage = http(base, "GET", link(http(base, "GET", "/").text, "📁 share")).text
        assertTrue(sharePage.contains("""<a href="/">Storage</a> / <a href="/?path=share">share</a></div>"""))
        val docs = http(base, "GET", link(sharePage, "📁 docs")).text
        assertTrue(docs.contains("📄 a.txt"))
        assertEquals("hello", http(base, "GET", link(docs, "Download")).text)
    }

    @Test
    fun pinGuardsPagesAndApiUntilTheRightPinSetsTheCookie() {
        open()
        type("Port", "$port")
        switch(1)
        val base = start()
        val pin = tools.activePin.value!!
        assertTrue(http(base, "GET", "/").text.contains("PIN Required"))
        assertEquals(401, http(base, "GET", "/download?path=share").code)
        val form = "application/x-www-form-urlencoded"
        // Appending a digit gives a PIN that is always wrong, and it is refused with 401.
        assertEquals(401, http(base, "POST", "/auth", "pin=${pin}0", form).code)
        val ok = http(base, "POST", "/auth", "pin=$pin", form)
        assertEquals(302, ok.code)
        // Only the name=value part is kept, without attributes such as Path.
        val cookie = ok.conn.getHeaderField("Set-Cookie").substringBefore(';')
        assertTrue(http(base, "GET", "/", cookie = cookie).text.contains("Zenvolix Workspace Share"))
    }

    @Test
    fun uploadsIntoAFolderAndIsRefusedOnceUploadsAreOff() {
        val body = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n" +
            "Content-Type: text/plain\r\n\r\nuploaded\r\n--b0--\r\n"
        val type = "multipart/form-data; boundary=b0"
        open()
        type("Port", "$port")
        var base = start()
        // A successful upload answers with a 302 redirect.
        assertEquals(302, http(base, "POST", "/upload?path=share", body, type).code)
        assertEquals("uploaded", File(share, "up.txt").readText())

        stop()
        // Uploads were allowed above, so this toggle turns them off before the restart.
        switch(0)
        base = start()
        assertEquals(403, http(base, "POST", "/upload?path=share", body, type).code)
    }

    @Test
    fun createsRenamesZipsUnzipsAndDeletes() {
        open()
        type("Port", "$port")
        val base = start()
        assertEquals(200, http(base, "POST", "/create-folder?path=share&name=box").code)
        assertEquals(200, http(base, "POST", "/create-file?path=share%2Fbox&name=n.txt").code)
        assertEquals(200, http(base, "POST", "/rename?path=share%2Fbox%2Fn.txt&newName=m.txt").code)
        assertTrue(File(share, "box/m.txt").isFile)

        assertEquals(200, http(base, "POST", "/zip?path=share%2Fbox").code)
        // The folder is removed so that m.txt can only come back from the archive.
        File(share, "box").deleteRecursively()
        assertEquals(200, http(base, "POST", "/unzip?path=share%2Fbox.zip").code)
        assertTrue(File(share, "box_extracted").walk().any { it.name == "m.txt" })
        assertEquals(200, http(base, "POST", "/delete?path=share%2Fbox.zip").code)
        assertFalse(File(share, "box.zip").exists())
        // Without a path the root itself is zipped, into the root rather than beside it.
        assertEquals(200, http(base, "POST", "/zip").code)
        assertTrue(File(root, "${root.name}.zip").isFile && !File(root.parentFile, "${root.name}.zip").exists())
    }

    @Test
    fun viewsATextFileRawAndSavesNewText() {
        File(share, "note.md").writeText("old")
        open()
        type("Port", "$port")
        val base = start()
        assertEquals("old", http(base, "GET", "/view-raw?path=share%2Fnote.md").text)
        assertEquals(200, http(base, "POST", "/save-file?path=share%2Fnote.md", "new text").code)
        assertEquals("new text", File(share, "note.md").readText())
    }

    @Test
    fun theRootAndPathsOutsideItAreRefused() {
        val outside = File(root.parentFile, "outside.txt").apply { writeText("secret") }
        open()
        type("Port", "$port")
        val base = start()
        // An empty path means the root itself, and deleting it is refused with 400.
        assertEquals(400, http(base, "POST", "/delete?path=").code)
        assertEquals(400, http(base, "POST", "/delete?path=..%2Foutside.txt").code)
        assertTrue(root.exists() && outside.exists())
        assertEquals(404, http(base, "GET", "/download?path=..%2Foutside.txt").code)
        // Browsing above the root is answered with a redirect, not with a listing.
        assertEquals(302, http(base, "GET", "/?path=..").code)
    }

    @Test
    fun settingsOnTheScreenReachTheNextStart() {
        open()
        type("Port", "$port")
        type("Port", "80")
        switch(1)
        app.waitFor("Custom PIN (4–8 digits)")
        // The stored value "12345678" shows that letters are dropped and the digits are cut to 8.
        type("Custom PIN", "12ab345678901")
        app.waitUntil { runBlocking { app.prefs.wifiCustomPinFlow.first() } == "12345678" }

        // Reopened, the app reads them back; "80" was out of range, so the port stays.
        open(fresh = false)
        var base = start()
        assertTrue(base.endsWith(":$port") && tools.activePin.value == "12345678")
        assertEquals(401, http(base, "GET", "/download?path=share").code)
        stop()
        // Random writes a new PIN into the custom PIN field, and the next start must use it.
        app.tap("Random")
        val pin = tools.customPinText.value
        base = start()
        assertEquals(pin, tools.activePin.value)
        assertEquals(302, http(base, "POST", "/auth", "pin=$pin", "application/x-www-form-urlencoded").code)
    }
}
