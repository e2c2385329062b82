package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Elements must be FileItem; names compare lowercased, so case is ignored.
 */
internal class FileNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as FileItem).name.lowercase(), (b as FileItem).name.lowercase())
}
