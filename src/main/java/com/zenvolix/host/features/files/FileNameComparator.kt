package com.zenvolix.host.features.files

import java.util.Comparator

/**
 * Names compare lowercased, so case is ignored.
 */
internal class FileNameComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
