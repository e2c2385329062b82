package com.zenvolix.host.ui.screens

import com.zenvolix.host.features.explore.ComponentEntry

/**
 * Launches by package and class name first, then dismisses.
 */
private class LaunchActivityAction(
    private val onLaunchActivity: (String, String) -> Unit,
    private val act: ComponentEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLaunchActivity(act.packageName, act.className)
        onDismiss()
    }
}
