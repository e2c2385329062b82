package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that forwards the show-hidden setting to the view model unchanged.
 */
private class OnboardingFilesShowHidden(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setFilesShowHidden(enabled) }
}
