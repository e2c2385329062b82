package com.zenvolix.host.features.files

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.data.FileSortField
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tree = File(Environment.getExternalStorageDirectory(), "tree").apply {
        mkdirs()
        File(this, "b_dir").mkdir()
        File(this, "b_dir/inner.txt").writeText("inner")
        File(this, "a.txt").apply { writeText("12345"); setLastModified(3_000_000) }
        File(this, "C.md").apply { writeText("1"); setLastModified(1_000_000) }
        File(this, "d").apply { writeText("123"); setLastModified(2_000_000) }
        File(this, ".hidden").writeText("")
    }

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** A view model whose first (preference-driven) load is done, browsing path. */
    private fun viewModelAt(path: String = tree.path) = FilesViewModel(app).also { vm ->
        settle { vm.files.value.isNotEmpty() }
        vm.loadDirectory(path)
        settle { vm.currentPath.value == path && !vm.isLoading.value }
    }

    private fun FilesViewModel.names() = files.value.map { it.name }

    private fun FilesViewModel.expectToast(text: String) {
        settle { toastMessage.value == text && !isLoading.value }
        clearToast()
    }

    @Test
    fun browsesSortsEachWayKeepsTheSortAndShowsHidden() {
        val vm = viewModelAt()
        assertEquals(listOf("b_dir", "a.txt", "C.md", "d"), vm.names())
        val dir = vm.files.value.first()
        assertEquals(1 to "directory", dir.childCount to dir.mimeType)
        assertEquals("text/plain", vm.files.value[1].mimeType)
        val orders = mapOf(
            FileSortField.NAME to listOf("a.txt", "C.md", "d"),
            FileSortField.SIZE to listOf("C.md", "d", "a.txt"),
            FileSortField.LAST_MODIFIED to listOf("C.md", "d", "a.txt"),
            FileSortField.EXTENSION to listOf("d", "C.md", "a.txt"),
        )
        for ((field, ascending) in orders) {
            for (asc in listOf(true, false)) {
                vm.setSort(field, asc)
                val expected = listOf("b_dir") + if (asc) ascending else ascending.reversed()
                settle { vm.names() == expected }
            }
        }
        // The last choice (EXTENSION, descending) is stored, so a new view model lists that way.
        val again = viewModelAt()
        assertEquals(FileSortField.EXTENSION to false, again.sortField.value to again.sortAscending.value)
        again.toggleHidden()
        settle { ".hidden" in again.names() }
        again.open(again.files.value.first { it.name == "b_dir" })
        settle { again.names() == listOf("inner.txt") }
        assertTrue(again.navigateUp())
        settle { again.currentPath.value == tree.path && "b_dir" in again.names() }
        // The preference store outlives the test, so the defaults go back for the other tests.
        again.toggleHidden()
        again.setSort(FileSortField.NAME, true)
        settle { !again.showHidden.value && again.sortField.value == FileSortField.NAME && again.sortAscending.value }
    }

    @Test
    fun createsTrimmedNamesAndRefusesExistingOnes() {
        val vm = viewModelAt()
        vm.createFolder(" made ")
        settle { "made" in vm.names() }
        vm.createFile(" notes.txt")
        settle { "notes.txt" in vm.names() }
        assertEquals("Created", vm.recents.value.first().action)
        vm.createFile("notes.txt")
        vm.expectToast("Could not create file (already exists?)")
        vm.createFolder("made")
        vm.expectToast("Could not create folder")
    }

    @Test
    fun pastesCopiesAndMovesAndKeepsTheClipboardWhenItFails() {
        val vm = viewModelAt()
        vm.toggleSelect(vm.files.value.first { it.name == "a.txt" })
        vm.copySelected(move = false)
        vm.loadDirectory(File(tree, "b_dir").path)
        settle { vm.names() == listOf("inner.txt") }
        vm.pasteClipboard()
        vm.expectToast("Copied items")
        assertTrue(File(tree, "a.txt").exists() && File(tree, "b_dir/a.txt").exists())
        assertTrue(vm.clipboardPaths.value.isEmpty())
        // Moving C.md and a.txt into b_dir: a.txt is there already, so the paste stops there.
        vm.copySelected(move = true, explicitPaths = listOf(File(tree, "C.md").path, File(tree, "a.txt").path))
        vm.pasteClipboard()
        vm.expectToast("Paste failed")
        assertEquals(2, vm.clipboardPaths.value.size)
        assertTrue(File(tree, "b_dir/C.md").exists() && !File(tree, "C.md").exists())
    }

    @Test
    fun renamesBatchRenamesAndDeletesTheSelection() {
        val vm = viewModelAt()
        vm.rename(File(tree, "d").path, " e ")
        settle { "e" in vm.names() }
        vm.selectAll()
        vm.toggleSelection(File(tree, "b_dir").path)
        vm.batchRenameSelected(RenameOptions(prefix = "x", replaceTarget = "C", replaceValue = "c", startIndex = 1, padding = 2))
        vm.expectToast("Batch renamed 3 items")
        assertEquals(setOf("b_dir", "xa_01.txt", "xc_02.md", "xe_03"), vm.names().toSet())
        vm.deletePaths(listOf(File(tree, "b_dir").path, File(tree, "xe_03").path))
        vm.expectToast("Deleted 2 item(s)")
        assertEquals(setOf("xa_01.txt", "xc_02.md"), vm.names().toSet())
    }

    @Test
    fun zipsTheSelectionAndExtractsItBesideOrHere() {
        val vm = viewModelAt()
        vm.selectAll()
        vm.zipSelected("Pack")
        vm.expectToast("Created Pack.zip")
        val zip = File(tree, "Pack.zip").path
        vm.unzipFile(zip)
        vm.expectToast("Extracted to Pack_extracted")
        assertEquals("inner", File(tree, "Pack_extracted/b_dir/inner.txt").readText())
        File(tree, "b_dir").deleteRecursively()
        vm.unzipFile(zip, extractHere = true)
        vm.expectToast("Extracted to tree")
        assertTrue(File(tree, "b_dir/inner.txt").exists())
    }

    @Test
    fun showsHashesAndFolderStats() {
        val vm = viewModelAt()
        vm.open(vm.files.value.first { it.name == "d" })
        settle { vm.detailHashes.value != null }
        assertEquals("202cb962ac59075b964b07152d234b70", vm.detailHashes.value!!.md5)
        vm.loadFolderStats(tree.path)
        settle { vm.folderStats.value != null }
        assertEquals(FolderStats(fileCount = 5, folderCount = 1, totalBytes = 14), vm.folderStats.value)
    }

    @Test
    fun editsAndSavesTextAndRecordsItInRecents() {
        val vm = viewModelAt()
        val path = File(tree, "C.md").path
        vm.openTextEditor(path)
        settle { vm.editorState.value != null }
        vm.updateEditorContent("changed")
        assertTrue(vm.editorState.value!!.isDirty)
        vm.saveEditor()
        vm.expectToast("Saved C.md")
        assertFalse(vm.editorState.value!!.isDirty)
        assertEquals("changed", File(path).readText())
        assertEquals(path to "Edited", vm.recents.value.first().let { it.path to it.action })
    }

    @Test
    fun searchesNamesRecursivelyAndABlankQueryListsAgain() {
        val vm = viewModelAt()
        vm.setSearchQuery("INNER")
        settle { !vm.isSearching.value && vm.names() == listOf("inner.txt") }
        vm.setSearchQuery("")
        settle { "b_dir" in vm.names() }
    }

    @Test
    fun starsSurviveANewViewModel() {
        val path = File(tree, "a.txt").path
        viewModelAt().toggleFavourite(path)
        assertEquals(listOf(path), viewModelAt().favourites.value)
    }

    @Test
    fun sharesTheSelectedFilesThroughTheFileProvider() {
        val vm = viewModelAt()
        vm.selectAll()
        vm.shareSelected()
        val chooser = shadowOf(app).nextStartedActivity
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.action)
        assertEquals(3, inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.size)
    }
}
