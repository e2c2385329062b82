/*
 * Click action that passes a recent entry's path to the open callback when invoked.
 */
package com.zenvolix.host.features.files.ui

import com.zenvolix.host.features.files.RecentFileEntry

internal class OpenRecentAction(
    private val onOpenPath: (String) -> Unit,
    private val entry: RecentFileEntry,
) : () -> Unit {
    override fun invoke() = onOpenPath(entry.path)
}
