package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Ascending by size; elements must be FileItem instances or the cast throws.
 */
internal class FileSizeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as FileItem).size, (b as FileItem).size)
}
