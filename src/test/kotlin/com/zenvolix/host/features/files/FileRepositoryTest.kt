/*
 * Robolectric tests for FileRepository, working on files it writes under external storage. They
 * check batch renaming through a chain of options, rejection of a zip whose entry would leave the
 * destination, and the three digests of a small file. All tests share the "rules" folder, which
 * each instance creates; nothing here clears it, so every test uses its own file names.
 */
package com.zenvolix.host.features.files

import android.os.Environment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileRepositoryTest {
    private val repo = FileRepository()
    private val root = File(Environment.getExternalStorageDirectory(), "rules").apply { mkdirs() }

    @Test
    fun batchRenameAppliesEachOptionInOrderAndKeepsExtensions() {
        val a = File(root, "IMG 1.jpg").apply { writeText("a") }
        val b = File(root, "IMG-2.JPG").apply { writeText("b") }
        val dir = File(root, "old.dir").apply { mkdir() }
        // Traced for "IMG 1.jpg": replace gives "pic 1", removing space and dash gives "pic1",
        // then prefix, suffix and a three-digit number give "trip_pic1_x_007". The original ".jpg"
        // is then reattached. Numbers follow list order: 7, 8, 9. The directory keeps "old.dir"
        // whole as its stem, and "IMG-2.JPG" keeps its uppercase extension.
        val options = RenameOptions(
            prefix = "trip_", suffix = "_x", replaceTarget = "IMG", replaceValue = "pic",
            removeChars = " -", startIndex = 7, padding = 3,
        )
        assertTrue(repo.batchRename(listOf(a.path, b.path, dir.path), options))
        // Sorted plain strings put "trip_old" before "trip_pic", which is why the directory comes
        // first.
        assertEquals(
            listOf("trip_old.dir_x_009", "trip_pic1_x_007.jpg", "trip_pic2_x_008.JPG"),
            root.list()!!.sorted(),
        )
        // Numbering off (startIndex -1) and a name that is taken: that rename fails, others don't.
        File(root, "trip_pic1_x_007.jpg.jpg").writeText("taken")
        // With default options only the suffix applies, so the target would be
        // "trip_pic1_x_007.jpg.jpg". That file was just written, so batchRename returns false.
        assertFalse(repo.batchRename(listOf(File(root, "trip_pic1_x_007.jpg").path), RenameOptions(suffix = ".jpg")))
    }

    @Test
    fun unzipRefusesAnArchiveWithAnEntryLeavingDestDir() {
        val zip = File(root, "evil.zip")
        // The second entry's name climbs one level above any destination folder.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("fine.txt")); out.write(1); out.closeEntry()
            out.putNextEntry(ZipEntry("../escaped.txt")); out.write(2); out.closeEntry()
        }
        val dest = File(root, "evil_extracted")
        // Beyond returning false, nothing may be written: not the escaping entry, and not the
        // harmless entry stored before it.
        assertFalse(repo.unzip(zip.path, dest.path))
        assertFalse(File(root, "escaped.txt").exists())
        assertFalse(File(dest, "fine.txt").exists())
    }

    @Test
    fun hashesFillTheirOwnSlots() {
        val f = File(root, "abc.txt").apply { writeText("abc") }
        // The file holds the three bytes "abc". Each expected value is that content's digest in
        // lowercase hex, in the field of its own algorithm.
        assertEquals(
            FileHashes(
                md5 = "900150983cd24fb0d6963f7d28e17f72",
                sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d",
                sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ),
            repo.calculateHash(f.path),
        )
    }
}
