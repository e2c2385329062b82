/*
 * Orders items by their modification timestamp.
 */
package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Ascending by lastModified, oldest first.
 */
internal class FileLastModifiedComparator : Comparator<FileItem> {
    /**
     * Equal timestamps return 0, which leaves the tie for an outer comparator to break.
     */
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(a.lastModified, b.lastModified)
}
