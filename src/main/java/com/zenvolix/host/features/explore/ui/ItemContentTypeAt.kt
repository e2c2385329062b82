package com.zenvolix.host.features.explore.ui

// Maps a lazy item index to the content type of the item at that position.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Entries may be null, so contentType must accept null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
