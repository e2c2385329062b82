package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Ascending by lastModified, oldest first; elements must be FileItem instances.
 */
internal class FileLastModifiedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as FileItem).lastModified, (b as FileItem).lastModified)
}
