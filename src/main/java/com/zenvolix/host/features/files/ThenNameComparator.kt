/*
 * Breaks the ties of a wrapped comparator by lowercased name.
 */
package com.zenvolix.host.features.files

import java.util.Comparator

internal class ThenNameComparator(private val previous: Comparator<FileItem>) : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int {
        val result = previous.compare(a, b)
        // Under DirectoryFirstComparator two directories tie, and then "a" sorts before "B".
        if (result != 0) return result
        val aName = a.name.lowercase()
        val bName = b.name.lowercase()
        return compareValues(aName, bName)
    }
}
