package com.zenvolix.host.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric starts ZenvolixApplication, then MainActivity, and each
 * test writes what the first screen draws to target/screenshots/ (onboarding on a first run, Home
 * once onboarding is done).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartAppTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The status dots pulse forever, so the clock is advanced by hand rather than to idle.
    @Before
    fun driveTheClock() {
        rule.mainClock.autoAdvance = false
    }

    @Test
    fun firstRunShowsOnboarding() {
        rule.mainClock.advanceTimeBy(1_000)
        assertDrawn(screenshot("first-run"))
    }

    @Test
    fun afterOnboardingShowsHome() {
        ViewModelProvider(rule.activity)[MainViewModel::class.java].markOnboardingCompleted()
        var frames = 0
        while (rule.onAllNodesWithText("Access & Privileges").fetchSemanticsNodes().isEmpty() && frames++ < 300) {
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
        }
        // Lets the staggered entrance finish so the cards are drawn at full opacity.
        rule.mainClock.advanceTimeBy(1_000)
        assertDrawn(screenshot("home"))
    }

    private fun screenshot(name: String): Bitmap {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    // A blank window is one colour; a drawn screen has text, cards and the dock.
    private fun assertDrawn(bitmap: Bitmap) {
        val colours = HashSet<Int>()
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) colours += bitmap.getPixel(x, y)
        assertTrue("only ${colours.size} colours drawn", colours.size > 20)
    }
}
