/*
 * Content type function that returns null for every item given.
 */
package com.zenvolix.host.features.files.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
