package com.zenvolix.host.features.files.ui

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
