/*
 * Forwards the switch's new checked value to the view model as the enabled state for this rule's
 * id.
 */
package com.zenvolix.host.features.audio.ui

import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationRule

internal class RuleToggleHandler(
    private val viewModel: AudioViewModel,
    private val rule: AutomationRule,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleAutomationRule(rule.id, enabled)
    }
}
