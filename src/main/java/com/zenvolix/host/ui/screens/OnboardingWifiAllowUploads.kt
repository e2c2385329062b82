package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that forwards the allow-uploads setting to the view model unchanged.
 */
private class OnboardingWifiAllowUploads(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setWifiAllowUploads(enabled) }
}
