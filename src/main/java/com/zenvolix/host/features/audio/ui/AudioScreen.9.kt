package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioProfile
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationTrigger
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide

// Body of the add-rule dialog in the profiles sheet: pick one of the first four triggers
// and one of the first four presets.
@Composable
private fun profilesSheetColumn(
    selectedTrigger: MutableState<AutomationTrigger>,
    tokens: StudioTokens,
    profiles: State<List<AudioProfile>>,
    selectedProfileId: MutableState<String>,
) {
    Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Trigger Event",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Only the first four triggers in enum declaration order are offered, so
                    // reordering or inserting entries in AutomationTrigger changes which ones
                    // appear here. If there are fewer than four, all of them are shown.
                    val triggers = AutomationTrigger.entries.take(4)
                    triggers.forEach { trigger ->
                        val isSelected = selectedTrigger.value == trigger
                        StudioNestedTile(
                            active = isSelected,
                            onClick = { selectedTrigger.value = trigger },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                        ) {
                            Text(trigger.label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                            if (selectedTrigger.value == trigger) {
                                // The description is null because the tile's selected flag already
                                // marks the choice; the check is decorative.
                                Icon(Lucide.Check, null, Modifier.size(14.dp), tint = tokens.brandBright)
                            }
                        }
                    }
                    
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Preset to Activate",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Reading profiles.value here makes this column recompose whenever the list
                    // changes. Only the first four profiles in list order are offered. An empty
                    // list shows no tiles and leaves selectedProfileId unchanged.
                    profiles.value.take(4).forEach { profile ->
                        val isSelected = selectedProfileId.value == profile.id
                        StudioNestedTile(
                            active = isSelected,
                            onClick = { selectedProfileId.value = profile.id },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                        ) {
                            Text(profile.name, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                            if (selectedProfileId.value == profile.id) {
                                Icon(Lucide.Check, null, Modifier.size(14.dp), tint = tokens.brandBright)
                            }
                        }
                    }
                }
}

// Confirm button: stores the rule and closes the dialog.
@Composable
private fun addRuleButton(
    viewModel: AudioViewModel,
    selectedTrigger: MutableState<AutomationTrigger>,
    selectedProfileId: MutableState<String>,
    showAddRule: MutableState<Boolean>,
) {
    ZenvolixPrimaryButton(
                    onClick = { 
                        viewModel.addAutomationRule(selectedTrigger.value, selectedProfileId.value)
                        showAddRule.value = false 
                    },
                    height = 40.dp
                ) {
                    Text("Add")
                }
}

/**
 * Secondary action of the add-rule dialog.
 */
@Composable
private fun dismissButton(
    showAddRule: MutableState<Boolean>,
) {
    // This closes the dialog without adding a rule. selectedTrigger and selectedProfileId keep
    // their current values.
    TextButton(onClick = { showAddRule.value = false }) {
                    Text("Dismiss", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
}
