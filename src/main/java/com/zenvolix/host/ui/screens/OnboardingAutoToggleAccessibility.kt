package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Onboarding switch callback that forwards the accessibility auto-toggle setting to the view model
 * unchanged.
 */
private class OnboardingAutoToggleAccessibility(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setAutoToggleAccessibility(enabled) }
}
