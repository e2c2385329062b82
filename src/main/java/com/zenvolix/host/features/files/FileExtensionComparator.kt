package com.zenvolix.host.features.files

import java.util.Comparator

internal class FileExtensionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Names without a dot yield an empty extension, which sorts first.
        val aExt = (a as FileItem).name.substringAfterLast('.', "").lowercase()
        val bExt = (b as FileItem).name.substringAfterLast('.', "").lowercase()
        return compareValues(aExt, bExt)
    }
}
