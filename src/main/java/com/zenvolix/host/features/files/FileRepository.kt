package com.zenvolix.host.features.files

import android.os.Environment
import android.webkit.MimeTypeMap
import com.zenvolix.host.data.FileSortField
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Comparator
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Plain file-system work for the file manager and the Wi-Fi Share server. Every operation reports
 * failure as false (or an empty value) rather than throwing, so callers on Dispatchers.IO never
 * crash on a vanished or unreadable path.
 */
class FileRepository {
    val rootPath: String = Environment.getExternalStorageDirectory().absolutePath

    fun listFiles(path: String, showHidden: Boolean, field: FileSortField, ascending: Boolean): List<FileItem> {
        val children = File(path).listFiles() ?: return emptyList()
        val items = children
            .filter { showHidden || !it.name.startsWith(".") }
            .map { toItem(it) }
        // The direction applies to the field only: folders stay on top either way, and equal
        // values fall back to the name, e.g. two 0-byte files sort a.txt before b.txt.
        val byField: Comparator<FileItem> = when (field) {
            FileSortField.NAME -> FileNameComparator()
            FileSortField.SIZE -> ThenNameComparator(FileSizeComparator())
            FileSortField.LAST_MODIFIED -> ThenNameComparator(FileLastModifiedComparator())
            FileSortField.EXTENSION -> ThenNameComparator(FileExtensionComparator())
        }
        val directed = if (ascending) byField else byField.reversed()
        return items.sortedWith(DirectoryFirstComparator().then(directed))
    }

    private fun toItem(file: File): FileItem {
        val isDir = file.isDirectory
        return FileItem(
            name = file.name,
            path = file.absolutePath,
            isDirectory = isDir,
            size = if (isDir) 0L else file.length(),
            lastModified = file.lastModified(),
            mimeType = if (isDir) "directory" else getMimeType(file.absolutePath),
            // list() is null for an unreadable folder, which then shows 0 items.
            childCount = if (isDir) file.list()?.size ?: 0 else 0
        )
    }

    fun getMimeType(path: String): String {
        val ext = File(path).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /** Names under rootPath that contain query, breadth first (see SearchRecursive.kt). */
    fun searchRecursive(rootPath: String, query: String): Flow<FileItem> =
        flow { searchRecursive(query, rootPath, this@FileRepository) }

    /**
     * Copies or moves each item into dest under its own name. Stops at the first failure: items
     * already done stay done, so the caller keeps its clipboard and the paste can be retried. An
     * existing name in dest fails rather than overwriting, and a folder can't go into itself.
     */
    fun copyOrMove(items: List<String>, dest: String, move: Boolean): Boolean {
        val destDir = File(dest)
        for (p in items) {
            val src = File(p)
            val target = File(destDir, src.name)
            if (!src.exists() || target.exists()) return false
            if ((destDir.canonicalPath + "/").startsWith(src.canonicalPath + "/")) return false
            val ok = runCatching {
                // renameTo is instant on one volume; across volumes it fails and the item is
                // copied, then the source removed.
                if (move && src.renameTo(target)) return@runCatching true
                src.copyRecursively(target) && (!move || src.deleteRecursively())
            }.getOrDefault(false)
            if (!ok) return false
        }
        return true
    }

    fun createFile(dir: String, name: String, content: String = ""): Boolean {
        val file = File(dir, name)
        return name.isNotBlank() && runCatching {
            // createNewFile is false when the name exists, so nothing is overwritten.
            val created = file.createNewFile()
            if (created && content.isNotEmpty()) file.writeText(content)
            created
        }.getOrDefault(false)
    }

    fun createFolder(dir: String, name: String): Boolean =
        name.isNotBlank() && File(dir, name).mkdir()

    fun rename(path: String, newName: String): Boolean {
        val src = File(path)
        val target = File(src.parentFile, newName)
        if (newName.isBlank() || newName.contains('/') || !src.exists() || target.exists()) return false
        return src.renameTo(target)
    }

    /**
     * Renames every path in the given order. The base name (extension kept) gets the replacement,
     * then the removed characters, then prefix and suffix, then the number when startIndex >= 0:
     * "IMG 1.jpg" with prefix "trip_", remove " ", start 1, padding 3 gives "trip_IMG1_001.jpg".
     * Returns false if any one rename failed; the others still happen.
     */
    fun batchRename(paths: List<String>, options: RenameOptions): Boolean {
        var allOk = true
        paths.forEachIndexed { index, path ->
            val file = File(path)
            var base = if (file.isDirectory) file.name else file.nameWithoutExtension
            val ext = if (file.isDirectory || file.extension.isEmpty()) "" else "." + file.extension
            if (options.replaceTarget.isNotEmpty()) {
                base = base.replace(options.replaceTarget, options.replaceValue)
            }
            base = base.filterNot { it in options.removeChars }
            base = options.prefix + base + options.suffix
            if (options.startIndex >= 0) {
                base += "_" + (options.startIndex + index).toString().padStart(options.padding, '0')
            }
            val newName = base + ext
            if (newName != file.name && !rename(path, newName)) allOk = false
        }
        return allOk
    }

    fun delete(path: String): Boolean = File(path).deleteRecursively()

    /**
     * Writes one archive holding every path; a folder goes in under its own name with all it
     * holds, e.g. zipping /a/docs and /a/b.txt gives entries "docs/", "docs/x.md" and "b.txt".
     * A failed archive is removed rather than left half written.
     */
    fun zipMultiple(paths: List<String>, destZip: String): Boolean {
        val out = File(destZip)
        val ok = runCatching {
            ZipOutputStream(FileOutputStream(out).buffered()).use { zip ->
                for (p in paths) {
                    val src = File(p)
                    val base = src.parentFile ?: src
                    src.walkTopDown().forEach { f ->
                        // The archive itself may sit inside a folder being zipped.
                        if (f.canonicalPath == out.canonicalPath) return@forEach
                        val rel = f.relativeTo(base).invariantSeparatorsPath
                        if (f.isDirectory) {
                            zip.putNextEntry(ZipEntry("$rel/"))
                            zip.closeEntry()
                        } else {
                            zip.putNextEntry(ZipEntry(rel))
                            f.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                    }
                }
            }
            true
        }.getOrDefault(false)
        if (!ok) out.delete()
        return ok
    }

    /**
     * Extracts into destDir. Every entry is checked before anything is written: one whose name
     * leaves destDir (such as "../evil.sh") refuses the whole archive.
     */
    fun unzip(zipPath: String, destDir: String): Boolean {
        return runCatching { unzipChecked(zipPath, destDir) }.getOrDefault(false)
    }

    private fun unzipChecked(zipPath: String, destDir: String): Boolean {
        val dest = File(destDir)
        val destCanonical = dest.canonicalPath + File.separator
        ZipFile(zipPath).use { zip ->
            val entries = zip.entries().toList()
            val targets = entries.map { File(dest, it.name) }
            if (targets.any { !(it.canonicalPath + File.separator).startsWith(destCanonical) }) {
                return false
            }
            dest.mkdirs()
            entries.zip(targets).forEach { (entry, target) ->
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            }
        }
        return true
    }

    /** All three digests from one read of the file, as lower-case hex; empty if unreadable. */
    fun calculateHash(path: String): FileHashes = runCatching {
        val digests = listOf("MD5", "SHA-1", "SHA-256").map { MessageDigest.getInstance(it) }
        File(path).inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digests.forEach { it.update(buffer, 0, n) }
            }
        }
        val (md5, sha1, sha256) = digests.map { d -> d.digest().joinToString("") { "%02x".format(it) } }
        FileHashes(md5 = md5, sha1 = sha1, sha256 = sha256)
    }.getOrDefault(FileHashes("", "", ""))

    /** Counts everything below path (path itself not counted), e.g. a/b/c.txt gives 1, 1. */
    fun calculateFolderStats(path: String): FolderStats {
        var files = 0
        var folders = 0
        var bytes = 0L
        val root = File(path)
        root.walkTopDown().forEach { f ->
            when {
                f == root -> Unit
                f.isDirectory -> folders++
                else -> { files++; bytes += f.length() }
            }
        }
        return FolderStats(fileCount = files, folderCount = folders, totalBytes = bytes)
    }
}
