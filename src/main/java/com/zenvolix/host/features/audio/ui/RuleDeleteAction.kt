/*
 * A no-argument handler that asks the view model to remove one automation rule, matched by its id.
 */
package com.zenvolix.host.features.audio.ui

import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationRule

internal class RuleDeleteAction(
    private val viewModel: AudioViewModel,
    private val rule: AutomationRule,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeAutomationRule(rule.id)
    }
}
