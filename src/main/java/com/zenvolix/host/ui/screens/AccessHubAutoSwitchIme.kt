package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Switch callback that passes the new IME auto-switch state to the view model unchanged.
 */
internal class AccessHubAutoSwitchIme(
    private val viewModel: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setAutoSwitchIme(enabled) }
}
