package com.zenvolix.host.ui.screens

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Window
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.zenvolixDataStore
import com.zenvolix.host.ui.MainActivity
import com.zenvolix.host.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity the way a launcher does, closes it and starts it again, on a store the
 * test emptied first: the DataStore outlives one test's application.
 */
class StudioAppDriver(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = AppPreferences(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    fun freshStore(onboardingDone: Boolean) = runBlocking<Unit> {
        newAppProcess()
        app.zenvolixDataStore.edit { it.clear() }
        if (onboardingDone) prefs.setOnboardingCompleted(true)
    }

    /** Closes the running activity, if any, and starts a new one with new view models. */
    fun start(intent: Intent? = null) {
        scenario?.close()
        // The status dots pulse forever, so Compose is never idle: the clock is driven by hand.
        rule.mainClock.autoAdvance = false
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /**
     * Hands the running activity a new intent, as the system does when it is launched again. The
     * scenario knows its activity by the launch intent, so that is put back once the activity has
     * taken the new one (setIntent): otherwise close() waits for it forever.
     */
    fun newIntent(intent: Intent) = scenario!!.onActivity {
        val launch = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        it.intent = launch
    }

    fun close() = scenario?.close()

    val viewModel: MainViewModel get() = viewModel(MainViewModel::class.java)

    fun <T : ViewModel> viewModel(type: Class<T>): T {
        lateinit var vm: T
        scenario!!.onActivity { vm = ViewModelProvider(it)[type] }
        return vm
    }

    val window: Window
        get() {
            lateinit var w: Window
            scenario!!.onActivity { w = it.window }
            return w
        }

    // The app's clock moves a frame at a time and the main looper runs what the view models
    // posted to it (the Compose clock alone leaves those waiting); stores are written on IO
    // threads, so the wait is bounded by the wall clock, generously for a shared machine.
    fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", check())
    }

    fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text], then lets entrances and sheets settle so taps land. */
    fun waitFor(text: String) {
        waitUntil { shown(text) }
        rule.mainClock.advanceTimeBy(600)
    }

    // No performScrollTo: it animates the scroll and waits for it, which the hand-driven clock
    // never lets finish. The tests' screens are tall enough to show every row instead.
    fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.mainClock.advanceTimeBy(300)
    }

    /** Writes what the window draws to target/screenshots/ and checks it isn't blank. */
    fun screenshot(name: String) {
        // Lets what was just set reach the screen and its colours finish fading.
        repeat(20) {
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val colours = HashSet<Int>()
            for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) colours += bitmap.getPixel(x, y)
            assertTrue("only ${colours.size} colours drawn", colours.size > 20)
        }
    }
}
