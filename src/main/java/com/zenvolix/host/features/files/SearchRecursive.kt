/*
 * Streams the entries under a root whose names contain the query, ignoring case, walking
 * breadth-first and stopping after 250 matches. Each match is emitted as soon as it is found.
 * Directories get size 0 and type "directory", and files get their length and the repository's
 * MIME type.
 */
package com.zenvolix.host.features.files

import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<FileItem>.searchRecursive(
    query: String,
    rootPath: String,
    repository: FileRepository
) {
    // A blank query emits nothing rather than matching every entry.
    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return
    val root = File(rootPath)
    if (!root.exists()) return
    val queue = ArrayDeque<File>()
    queue.addLast(root)
    var emitted = 0
    val maxResults = 250
    // Breadth-first walk; hidden entries are neither matched nor descended into
    while (queue.isNotEmpty() && emitted < maxResults) {
        val dir = queue.removeFirst()
        // listFiles returns null for an unreadable directory or for a root that is a file, and
        // those are skipped.
        val children = dir.listFiles() ?: continue
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.name.lowercase().contains(needle)) {
                val isDir = child.isDirectory
                emit(
                    FileItem(
                        child.name,
                        child.absolutePath,
                        isDir,
                        if (isDir) 0L else child.length(),
                        child.lastModified(),
                        if (isDir) "directory" else repository.getMimeType(child.absolutePath)
                    ),
                )
                emitted++
                if (emitted >= maxResults) return
            }
            // Matching directories are still queued, so their contents are searched as well.
            if (child.isDirectory) queue.addLast(child)
        }
    }
}
