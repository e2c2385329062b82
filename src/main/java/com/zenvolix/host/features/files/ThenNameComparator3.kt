package com.zenvolix.host.features.files

import java.util.Comparator

internal class ThenNameComparator3<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = previous.compare(a, b)
        // Name order is used only when previous treats both items as equal.
        if (result != 0) return result
        val aName = (a as FileItem).name.lowercase()
        val bName = (b as FileItem).name.lowercase()
        return compareValues(aName, bName)
    }
}
