package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that forwards the explore default-ADB setting to the view model unchanged.
 */
private class OnboardingExploreDefaultAdb(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setExploreDefaultAdb(enabled) }
}
