package com.zenvolix.host.ui.screens

import com.zenvolix.host.features.explore.AppSummary

/**
 * Click handler that launches the app by package name first, then dismisses.
 */
private class LaunchAppAction(
    private val onLaunchApp: (String) -> Unit,
    private val app: AppSummary,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLaunchApp(app.packageName)
        onDismiss()
    }
}
