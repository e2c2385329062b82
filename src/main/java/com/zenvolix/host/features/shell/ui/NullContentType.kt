/*
 * A function that ignores its argument and returns null every time.
 */
package com.zenvolix.host.features.shell.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
