package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that forwards the require-PIN setting to the view model unchanged.
 */
private class OnboardingWifiRequirePin(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setWifiRequirePin(enabled) }
}
