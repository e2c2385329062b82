package com.zenvolix.host.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.features.files.FilesViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ACTION_VIEW with a file path, at launch and through onNewIntent, opens it in Files. */
@RunWith(RobolectricTestRunner::class)
class OpenFileIntentTest {

    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))

    private fun idleUntil(check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", check())
    }

    @Test
    fun textOpensInTheEditorAndOtherFilesOpenTheirFolder() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val dir = context.filesDir
        val text = File(dir, "notes.txt").apply { writeText("hello") }
        val image = File(dir, "pics/photo.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2)) }

        runBlocking { AppPreferences(context).setModuleEnabled("files", false) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, view(text)).setup()
        val main = ViewModelProvider(controller.get())[MainViewModel::class.java]
        val files = ViewModelProvider(controller.get())[FilesViewModel::class.java]
        idleUntil { files.editorState.value?.path == text.path }
        assertEquals("hello", files.editorState.value?.content)
        idleUntil { "files" in main.enabledModules.value }

        controller.newIntent(view(image))
        idleUntil { files.currentPath.value == image.parent }
    }
}
