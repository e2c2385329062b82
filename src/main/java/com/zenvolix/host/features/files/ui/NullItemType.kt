package com.zenvolix.host.features.files.ui

/** Content type of every row: none. */
internal object NullItemType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content-type group.
     */
    override fun invoke(item: Any?): Any? = null
}
