package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that forwards the confirm-delete setting to the view model unchanged.
 */
private class OnboardingFilesConfirmDelete(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setFilesConfirmDelete(enabled) }
}
