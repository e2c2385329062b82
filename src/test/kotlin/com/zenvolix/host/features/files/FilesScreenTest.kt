/*
 * Drives the Files screen end to end under Robolectric through Compose semantics. Each test
 * rebuilds a small tree under external storage, starts the app with StudioAppDriver and opens
 * Files from Home. It then acts through semantics clicks, long clicks and SetText. Results are
 * checked on disk, in FilesViewModel state, in toasts, on the clipboard or in started intents.
 * Every action helper advances the Compose main clock afterwards, so the next lookup sees the
 * settled screen. Stored settings are written through app.prefs, and openTree(fresh = false) keeps
 * them across a start.
 */
package com.zenvolix.host.features.files

import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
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

/** Files jobs 1–12, each from MainActivity on a tree made in external storage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class FilesScreenTest {
    /**
     * The rule starts no activity of its own; the driver launches the app, and the rule only finds
     * nodes and drives the clock.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    private val tree = File(Environment.getExternalStorageDirectory(), "tree")

    @After
    fun close() { app.close() }

    /**
     * As a getter, it asks the driver for the view model on each read instead of holding one
     * instance.
     */
    private val vm get() = app.viewModel(FilesViewModel::class.java)
    /**
     * Names come in the order the view model lists them, which is what the sort and search tests
     * compare.
     */
    private fun names() = vm.files.value.map { it.name }

    /** Makes the tree, starts the app past onboarding and opens Files from Home's dock. */
    private fun openFiles(fresh: Boolean = true) {
        // The tree is rebuilt on every open, undoing earlier steps. Sizes of 1, 3 and 5 bytes and
        // modified times of 1, 2 and 3 million ms both order the files as C.md, d, a.txt when
        // ascending.
        tree.deleteRecursively()
        File(tree, "b_dir").mkdirs()
        File(tree, "b_dir/inner.txt").writeText("inner")
        File(tree, "a.txt").apply { writeText("12345"); setLastModified(3_000_000) }
        File(tree, "C.md").apply { writeText("1"); setLastModified(1_000_000) }
        File(tree, "d").apply { writeText("123"); setLastModified(2_000_000) }
        // The leading dot keeps this file out of the list until hidden files are shown.
        File(tree, ".hidden").writeText("")
        // Passing false keeps settings stored earlier, such as the sort order or the editor font
        // size.
        if (fresh) app.freshStore(onboardingDone = true)
        app.start()
        app.waitFor("Access & Privileges")
        tap("Files")
    }

    private fun openTree(fresh: Boolean = true) {
        openFiles(fresh)
        app.waitFor("tree")
        tap("tree")
        app.waitFor("a.txt")
    }

    // Semantics clicks: the sheets' action rows scroll sideways, so some buttons lie off screen.
    // The last match is the one on top (a sheet or dialog comes after the screen behind it).
    private fun tap(text: String) = press(hasText(text) and hasClickAction())
    private fun tapIcon(description: String) = press(hasContentDescription(description))
    /**
     * After the click, 600 ms of virtual time pass before the next lookup.
     */
    private fun press(matcher: SemanticsMatcher) {
        rule.onAllNodes(matcher).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(600)
    }
    /**
     * onNode needs exactly one match, so a label shared by two clickable nodes would make the long
     * press fail.
     */
    private fun longPress(text: String) {
        rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.mainClock.advanceTimeBy(300)
    }
    // The text arrives as the keyboard's SetText would bring it.
    private fun type(label: String, text: String) = setText(rule.onAllNodes(hasText(label) and hasSetTextAction()).onLast(), text)
    private fun setText(field: SemanticsNodeInteraction, text: String) {
        field.performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        rule.mainClock.advanceTimeBy(300)
    }
    private fun dismissSheet() = tapIcon("Close sheet")
    /**
     * The wait compares only the latest toast, so an earlier toast with the same text can satisfy
     * it unless ShadowToast is reset.
     */
    private fun toast(text: String) = app.waitUntil { ShadowToast.getTextOfLatestToast() == text }
    private fun exists(path: String) = File(tree, path).exists()
    /**
     * The mode is set for the app's own uid and package. As the first test shows, MODE_ERRORED
     * brings up the access prompt and MODE_ALLOWED lets storage be listed.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.app.applicationInfo.uid, app.app.packageName, mode)

    @Test
    fun asksForAllFilesAccessThenBrowsesUpAndRefreshes() {
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        openFiles()
        app.waitFor("Allow Files")
        tap("Grant All Files Access")
        // One tap both records STORAGE as the permission awaited on return and starts the Settings
        // page for all-files access.
        assertEquals(PermissionType.STORAGE, PermissionMonitor.pendingReturnType)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app.app).nextStartedActivity.action)
        // Switched on in Settings: the watch notices within its 350 ms beat and lists storage.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // One second of looper time spans several of those beats, so the new mode is seen without
        // leaving the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("tree")
        tap("tree")
        // The root's top bar already reads "1 items": the wait is for a row inside tree.
        app.waitFor("5 B · text/plain")
        assertTrue(app.shown("1 items"))
        // The screenshot relies on the class's NATIVE graphics mode.
        app.screenshot("files-tree")
        tap("b_dir")
        app.waitFor("inner.txt")
        tapIcon("Up")
        app.waitFor("a.txt")
        // The file is made outside the app, so it only appears after the refresh.
        File(tree, "new.txt").writeText("")
        tapIcon("Refresh folder")
        app.waitFor("new.txt")
    }

    @Test
    fun sortsByEachFieldBothWaysKeepsItAcrossARestartAndShowsHidden() {
        openTree()
        tap("Sort")
        // Each list is the ascending order of the three files. Name ignores case: a, C, d. Type
        // goes by extension: none, "md", "txt". b_dir leads every expected list in both
        // directions, so folders stay first.
        val orders = mapOf(
            "Name" to listOf("a.txt", "C.md", "d"),
            "Size" to listOf("C.md", "d", "a.txt"),
            "Modified" to listOf("C.md", "d", "a.txt"),
            "Type" to listOf("d", "C.md", "a.txt"),
        )
        var ascending = true
        // Picking a field keeps the current direction. Name runs ascending then descending, Size
        // descending then ascending, Modified like Name, and Type ends ascending.
        for ((field, order) in orders) {
            tap(field)
            app.waitUntil { names() == listOf("b_dir") + if (ascending) order else order.reversed() }
            ascending = !ascending
            tap(if (ascending) "Ascending" else "Descending")
            app.waitUntil { names() == listOf("b_dir") + if (ascending) order else order.reversed() }
        }
        // The show-hidden switch is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performClick()
        app.waitUntil { ".hidden" in names() }

        // The reopen keeps the store, so Type ascending and the hidden switch persist. ".hidden"
        // sorts as extension "hidden", between d (no extension) and "md".
        openTree(fresh = false)
        app.waitUntil { names() == listOf("b_dir", "d", ".hidden", "C.md", "a.txt") }
    }

    // Robolectric freezes on a text field in a dialog wider than 320dp (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h2000dp-xhdpi")
    fun createsAFolderAndAFileFromAFormatAndRefusesAnExistingName() {
        openTree()
        tap("New")
        tap("New Folder")
        // The surrounding spaces are expected to be trimmed, leaving "made".
        type("Name", " made ")
        tap("Create Folder")
        app.waitUntil { File(tree, "made").isDirectory }
        // Both rounds create the Markdown format's default name, README.md; the second is refused.
        repeat(2) {
            tap("New")
            tap("New File")
            tap("Markdown (.md)")
            tap("Create File")
        }
        toast("Could not create file (already exists?)")
        assertTrue(exists("README.md"))
    }

    @Test
    fun selectsCopiesAndMovesByPasteAndAFailedPasteKeepsTheClipboard() {
        openTree()
        longPress("a.txt")
        tap("All")
        // The four are b_dir and the three visible files; .hidden is not listed, so it is not
        // selected.
        assertEquals(4, vm.selectedPaths.value.size)
        tapIcon("Clear selection")
        assertTrue(vm.selectedPaths.value.isEmpty())

        // Selects by long-pressing the first name and tapping the rest, then marks the selection
        // with Copy or Move. It enters b_dir, pastes from the New menu, checks the toast and goes
        // back up. Resetting ShadowToast keeps the next call from matching this toast.
        fun paste(selection: List<String>, action: String, count: Int, result: String) {
            longPress(selection.first())
            selection.drop(1).forEach(::tap)
            tap(action)
            tap("b_dir")
            app.waitFor("inner.txt")
            tap("New")
            tap("Paste ($count)")
            toast(result)
            ShadowToast.reset()
            tapIcon("Up")
            app.waitFor("b_dir")
        }
        paste(listOf("a.txt"), "Copy", 1, "Copied items")
        paste(listOf("C.md", "d"), "Move", 2, "Moved items")
        assertTrue(exists("a.txt") && exists("b_dir/a.txt") && exists("b_dir/C.md") && !exists("d"))
        // b_dir already holds a.txt from the first copy, so this paste fails.
        paste(listOf("a.txt"), "Copy", 1, "Paste failed")
        tap("New")
        app.waitFor("Paste (1)")
    }

    // Robolectric freezes on a text field in a dialog wider than 320dp (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h2000dp-xhdpi")
    fun renamesOneItemThenBatchRenamesTheSelection() {
        openTree()
        tap("d")
        tap("Rename")
        // The padded input is expected to be trimmed, leaving "e".
        type("Name", " e ")
        tap("Apply Rename")
        app.waitUntil { exists("e") && !exists("d") }
        // The selection is a.txt, C.md, e, numbered 7, 8, 9. For example, C.md becomes "K" by the
        // replace, then "xK_s_008" with its ".md" kept. "e" loses its only character and becomes
        // "x_s_009".
        longPress("a.txt")
        tap("C.md")
        tap("e")
        tap("Rename")
        app.waitFor("Rename All")
        listOf("Prefix" to "x", "Suffix" to "_s", "Replace" to "C", "With" to "K", "Remove characters" to "e",
            "Number from (blank: off)" to "7", "Digits" to "3").forEach { (label, value) -> type(label, value) }
        tap("Rename All")
        toast("Batch renamed 3 items")
        assertEquals(listOf(".hidden", "b_dir", "xK_s_008.md", "x_s_009", "xa_s_007.txt"), tree.list()!!.sorted())
    }

    @Test
    fun deletesTheSelectionAfterTheConfirmDialogOrAtOnceWithTheSettingOff() {
        openTree()
        longPress("a.txt")
        tap("C.md")
        tap("Delete")
        app.waitFor("Delete 2 item(s)?")
        tap("Delete")
        app.waitUntil { !exists("a.txt") && !exists("C.md") }
        // The setting changes while the screen is open. The wait lets the view model see it, and
        // the extra 300 ms lets the screen settle.
        runBlocking { app.prefs.setFilesConfirmDelete(false) }
        app.waitUntil { !vm.confirmDelete.value }
        rule.mainClock.advanceTimeBy(300)
        // With confirmation off, Delete removes the file without the dialog.
        longPress("d")
        tap("Delete")
        app.waitUntil { !exists("d") }
    }

    @Test
    fun zipsTheSelectionAndAFolderThenExtractsIntoAFolderOrHere() {
        openTree()
        longPress("a.txt")
        tap("C.md")
        tap("Zip")
        // Only the "archive_" prefix of the name is fixed, so the archive is found by prefix.
        app.waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Created archive_") }
        val archive = tree.listFiles()!!.first { it.name.startsWith("archive_") }
        // Zipping a selection stores each file at the archive's top level.
        assertEquals(listOf("C.md", "a.txt"), ZipFile(archive).use { z -> z.entries().toList().map { it.name }.sorted() })

        // Limiting the match to nodes under b_dir's row picks that row's Options icon instead of
        // another row's.
        press(hasContentDescription("Options") and hasAnyAncestor(hasText("b_dir")))
        tap("Zip")
        toast("Created b_dir.zip")
        tap("b_dir.zip")
        tap("Extract")
        // The folder's zip keeps b_dir as its top entry, so extracting into a folder nests it:
        // b_dir_extracted/b_dir/inner.txt.
        tap("Into b_dir_extracted")
        app.waitUntil { exists("b_dir_extracted/b_dir/inner.txt") }
        // Removing the original first means the b_dir checked below can only come from the "Here"
        // extraction.
        File(tree, "b_dir").deleteRecursively()
        tap("b_dir.zip")
        tap("Extract")
        tap("Here")
        app.waitUntil { exists("b_dir/inner.txt") }
    }

    @Test
    fun fileSheetShowsItsThreeHashesAndFolderSheetItsCounts() {
        openTree()
        tap("d")
        // d holds "123"; the three strings are its MD5, SHA-1 and SHA-256 digests in hex.
        app.waitFor("202cb962ac59075b964b07152d234b70")
        assertTrue(app.shown("40bd001563085fc35165329ea1ff5c5ecbdbbeef"))
        assertTrue(app.shown("a665a45920422f9d417e4867efdc4fb8a04a1f3fff1fa07e998e86f7f7a27ae3"))
        dismissSheet()
        // The counts read one file of 5 bytes (inner.txt) and the new sub folder, made before the
        // sheet opens.
        File(tree, "b_dir/sub").mkdir()
        press(hasContentDescription("Options") and hasAnyAncestor(hasText("b_dir")))
        app.waitFor("1 files · 1 folders · 5 B")
    }

    @Test
    fun editsAndSavesTextAtTheEditorFontSizeSetting() {
        app.freshStore(onboardingDone = true)
        // The font size is stored before start, and openTree(fresh = false) keeps it.
        runBlocking { app.prefs.setFilesEditorFontSize(18) }
        openTree(fresh = false)
        tap("C.md")
        tap("Edit Text")
        app.waitFor("Save")
        setText(rule.onNode(hasSetTextAction()), "changed")
        // The dot after the name marks unsaved changes.
        app.waitFor("C.md •")
        tap("Save")
        toast("Saved C.md")
        assertEquals("changed", File(tree, "C.md").readText())
        val layout = mutableListOf<TextLayoutResult>()
        // The editor's text layout is read through the semantics action to check the font size it
        // applied.
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertEquals(18.sp, layout.first().layoutInput.style.fontSize)

        // Text typed while a save still writes (into a pipe nothing reads yet) stays, unsaved.
        val pipe = File(tree, "C.md").apply { delete() }
        // Replacing C.md with a named pipe makes the save's write block until something reads the
        // pipe; mkfifo must exit 0 on the host.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val toasts = ShadowToast.shownToastCount()
        setText(rule.onNode(hasSetTextAction()), "first")
        tap("Save")
        app.waitUntil { true }
        setText(rule.onNode(hasSetTextAction()), "second")
        // Reading the pipe releases the blocked write and returns what was being saved, "first",
        // not the later "second".
        assertEquals("first", pipe.readText())
        app.waitUntil { ShadowToast.shownToastCount() > toasts }
        // Once the save's toast has shown, the editor still holds "second" marked dirty, so the
        // older save did not overwrite the newer edit.
        assertEquals("second" to true, vm.editorState.value!!.let { it.content to it.isDirty })
    }

    @Test
    fun opensWithAndSharesOneFileCopiesItsPathAndSharesTheSelection() {
        openTree()
        tap("d")
        tap("Open With")
        val view = shadowOf(app.app).nextStartedActivity
        // The view intent carries a FileProvider content URI for d, not a file path.
        assertEquals(Intent.ACTION_VIEW to "content://com.zenvolix.host.fileprovider/external/tree/d", view.action to view.data.toString())
        tap("Share")
        // Share starts a wrapper intent, and the send intent travels inside it as EXTRA_INTENT.
        val one = shadowOf(app.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("content://com.zenvolix.host.fileprovider/external/tree/d"), one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        tap("Copy Path")
        val clip = app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy Path puts the absolute file path on the clipboard.
        assertEquals(File(tree, "d").path, clip.getItemAt(0).text)
        dismissSheet()
        longPress("a.txt")
        tap("C.md")
        tap("Share")
        val many = shadowOf(app.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A selection of two files is shared as one multiple-send with two stream URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
    }

    @Test
    fun searchesNamesRecursivelyAndABlankQueryListsTheFolderAgain() {
        openTree()
        val search = rule.onNode(hasSetTextAction())
        // The uppercase query finds inner.txt inside b_dir, so the search ignores case and
        // descends into subfolders.
        setText(search, "INNER")
        app.waitUntil { names() == listOf("inner.txt") }
        setText(search, "")
        // A blank query brings back the folder in name order, with .hidden still left out.
        app.waitUntil { names() == listOf("b_dir", "a.txt", "C.md", "d") }
    }

    @Test
    fun reopensAStarredFileFromStarredAndRecentsListWhatWasCreatedOpenedAndEdited() {
        openTree()
        tap("C.md")
        tapIcon("Star")
        dismissSheet()
        // Opening a.txt in the editor and closing it without saving is what the Edited entry below
        // expects.
        tap("a.txt")
        tap("Edit Text")
        app.waitFor("Save")
        tapIcon("Close editor")
        tap("New")
        tap("New File")
        tap("Create File")
        app.waitFor("notes.txt")
        tap("d")
        tap("Open With")
        dismissSheet()
        tap("Starred")
        // Each recent entry reads its action and the folder it belongs to. Created is notes.txt,
        // Opened is d and Edited is a.txt.
        for (action in listOf("Created", "Opened", "Edited")) app.waitFor("$action · ${tree.path}")
        assertFalse(app.shown("Star any file or folder to pin it here."))
        // Tapping the starred C.md opens it in the editor.
        tap("C.md")
        app.waitUntil { vm.editorState.value?.name == "C.md" }
    }
}
