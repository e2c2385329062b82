/*
 * Click action that opens one fixed path through the given callback.
 */
package com.zenvolix.host.features.files.ui

internal class OpenBookmarkAction(
    private val onOpenPath: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onOpenPath(path)
}
