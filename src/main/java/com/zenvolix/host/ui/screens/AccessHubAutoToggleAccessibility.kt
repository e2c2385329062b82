package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that passes the new accessibility auto-toggle state to the view model unchanged.
 */
internal class AccessHubAutoToggleAccessibility(
    private val viewModel: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setAutoToggleAccessibility(enabled) }
}
