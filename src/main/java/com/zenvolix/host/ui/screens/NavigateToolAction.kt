package com.zenvolix.host.ui.screens

/**
 * Navigates to the chosen tool route first, then dismisses.
 */
private class NavigateToolAction(
    private val onNavigate: (StudioRoute) -> Unit,
    private val tool: StudioRoute,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(tool)
        onDismiss()
    }
}
