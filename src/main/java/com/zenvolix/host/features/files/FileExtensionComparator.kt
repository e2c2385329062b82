/*
 * Orders items by lowercased extension, which is the text after the last dot.
 */
package com.zenvolix.host.features.files

import java.util.Comparator

internal class FileExtensionComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int {
        // A name with no dot has no extension and sorts first, so "README" comes before "a.txt".
        val aExt = a.name.substringAfterLast('.', "").lowercase()
        val bExt = b.name.substringAfterLast('.', "").lowercase()
        return compareValues(aExt, bExt)
    }
}
