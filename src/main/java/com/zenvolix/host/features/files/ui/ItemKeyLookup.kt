package com.zenvolix.host.features.files.ui

import com.zenvolix.host.features.files.FileItem

/** Row key by index: applies the key function to the item at that index. */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    /**
     * Maps an index to that item's key; an index outside items throws.
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
