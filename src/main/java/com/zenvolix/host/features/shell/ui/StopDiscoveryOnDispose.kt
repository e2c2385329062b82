/*
 * Compose dispose handle that calls stopDiscovery on the given view model when the effect leaves
 * composition.
 */
package com.zenvolix.host.features.shell.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zenvolix.host.features.shell.ShellViewModel

internal class StopDiscoveryOnDispose(
    private val viewModel: ShellViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopDiscovery()
    }
}
