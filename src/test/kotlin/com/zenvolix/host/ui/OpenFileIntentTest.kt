/*
 * Opens a file with an ACTION_VIEW intent twice: once when MainActivity launches and once through
 * onNewIntent. The files module is switched off first. The test then checks that an image shows by
 * name in the Files listing, that the module is switched back on, and that a text file's contents
 * appear.
 */
package com.zenvolix.host.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** #4 job 6: ACTION_VIEW with a file path, at launch and through onNewIntent, opens it in Files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class OpenFileIntentTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)

    @After
    fun close() { app.close() }

    /**
     * Uri.fromFile gives a file URI for the absolute path, and setClass sends the intent straight
     * to MainActivity without any intent resolution.
     */
    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app.app, MainActivity::class.java)

    @Test
    fun otherFilesOpenTheirFolderAndTextOpensInTheEditor() {
        app.freshStore(onboardingDone = true)
        // Switched off before launch, so the wait on the module list below shows that the view
        // intent switched it back on.
        runBlocking { app.prefs.setModuleEnabled("files", false) }
        val image = File(app.app.filesDir, "pics/photo.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2)) }
        val text = File(app.app.filesDir, "notes.txt").apply { writeText("hello from an intent") }

        app.start(view(image))
        app.waitFor("photo.png")
        app.waitUntil { "files" in app.viewModel.enabledModules.value }

        app.newIntent(view(text))
        app.waitFor("hello from an intent")
    }
}
