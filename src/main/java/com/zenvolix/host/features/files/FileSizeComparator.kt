/*
 * Orders items by their size field.
 */
package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Ascending by size.
 */
internal class FileSizeComparator : Comparator<FileItem> {
    /**
     * Items built by searchRecursive give directories size 0, so they sort among the smallest.
     */
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(a.size, b.size)
}
