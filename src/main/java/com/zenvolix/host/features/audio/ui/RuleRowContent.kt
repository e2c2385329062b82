/*
 * Draws one automation rule row inside a caller's Row: the trigger label, the name of the profile
 * the rule activates, a switch bound to the rule's enabled flag, and a delete button. The switch
 * and button callbacks are function objects remembered per view model and rule. A recomposition
 * with the same pair therefore reuses the same handlers.
 */
package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationRule
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash2

internal class RuleRowContent(
    private val rule: AutomationRule,
    private val viewModel: AudioViewModel,
    private val tokens: StudioTokens,
    private val linkedName: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Column(with(scope) { Modifier.weight(1.0f) }) {
            Text(
                rule.trigger.label,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "Activates $linkedName",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The checked value comes only from rule.enabled, so the switch changes position only once
        // the view model supplies an updated rule.
        Switch(
            checked = rule.enabled,
            onCheckedChange = remember(viewModel, rule) { RuleToggleHandler(viewModel, rule) },
            colors = SwitchDefaults.colors(checkedTrackColor = tokens.brand),
        )
        Spacer(Modifier.width(4.dp))
        // Deletion starts as soon as the button is clicked, with no confirmation step here.
        StudioIconButton(
            Lucide.Trash2,
            "Delete rule",
            remember(viewModel, rule) { RuleDeleteAction(viewModel, rule) },
            Modifier.size(32.dp),
        )
    }
}
