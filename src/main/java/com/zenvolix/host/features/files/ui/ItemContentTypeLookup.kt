package com.zenvolix.host.features.files.ui

import com.zenvolix.host.features.files.FileItem

/** Row content type by index: applies the content type function to the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<FileItem>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's content type, which may be null.
     * Index must lie within items; an out-of-range index throws on lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
