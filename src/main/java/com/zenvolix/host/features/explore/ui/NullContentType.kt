package com.zenvolix.host.features.explore.ui

// Default content type for lazy items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
