package com.zenvolix.host.features.files

import java.util.Comparator

internal class DirectoryFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aDir = (a as FileItem).isDirectory
        val bDir = (b as FileItem).isDirectory
        // Negated because false sorts before true, putting directories first.
        return compareValues(!aDir, !bDir)
    }
}
