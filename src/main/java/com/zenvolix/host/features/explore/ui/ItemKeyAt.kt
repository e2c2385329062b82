package com.zenvolix.host.features.explore.ui

// Maps a lazy item index to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * An index outside items throws; keys must be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
