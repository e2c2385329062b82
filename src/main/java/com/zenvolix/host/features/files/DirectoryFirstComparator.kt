/*
 * Puts directories before files, and items of the same kind compare equal.
 */
package com.zenvolix.host.features.files

import java.util.Comparator

internal class DirectoryFirstComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int {
        val aDir = a.isDirectory
        val bDir = b.isDirectory
        // Negation maps directories to false, and false sorts before true.
        return compareValues(!aDir, !bDir)
    }
}
