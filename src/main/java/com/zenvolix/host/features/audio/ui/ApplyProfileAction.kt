/*
 * Wraps applying a profile and then closing the caller's surface into one no-argument function
 * object.
 */
package com.zenvolix.host.features.audio.ui

import com.zenvolix.host.features.audio.AudioProfile
import com.zenvolix.host.features.audio.AudioViewModel

internal class ApplyProfileAction(
    private val viewModel: AudioViewModel,
    private val profile: AudioProfile,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.applyProfile(profile)
        // Dismissal runs after applyProfile returns.
        onDismiss()
    }
}
