package com.zenvolix.host.features.explore.ui

import com.zenvolix.host.features.explore.ComponentEntry

// Click handler that passes the given component to the selection callback.
internal class SelectComponentAction(
    private val onSelectComponent: (ComponentEntry) -> Unit,
    private val act: ComponentEntry,
) : () -> Unit {

    /**
     * Always passes the entry captured at construction, whatever was clicked.
     */
    override fun invoke() {
        onSelectComponent(act)
    }
}
