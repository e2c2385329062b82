package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioProfile
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationRule
import com.zenvolix.host.features.audio.AutomationTrigger
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StudioSegmentedPill
import com.zenvolix.host.ui.theme.StudioTokens

// Content of the audio profiles bottom sheet: a header, a presets/automation tab switch
// and the list matching the selected tab.
@Composable
private fun ColumnScope.AudioProfilesSheetContent(
    profiles: State<List<AudioProfile>>,
    rules: State<List<AutomationRule>>,
    viewModel: AudioViewModel,
    tab: MutableState<Int>,
    showAddRule: MutableState<Boolean>,
    onDismiss: () -> Unit,
    tokens: StudioTokens,
) {
    // Navigation bar padding keeps the list and buttons above the system navigation bar.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Audio Profiles & Rules",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Adding a rule needs at least one profile to target
            if (selectedTab(tab) == 1 && profilesOf(profiles).isNotEmpty()) {
                ZenvolixSecondaryButton(
                    onClick = { setShowAddRule(showAddRule, true) },
                    minWidth = 34.dp,
                ) {
                    Text(text = "Add Rule")
                }
            }
        }

        // Selecting a segment writes the index into tab, which drives both the list below and the
        // Add Rule button.
        StudioSegmentedPill(
            options = listOf("Presets", "Automation"),
            selectedIndex = selectedTab(tab),
            onSelected = { setSelectedTab(tab, it) },
        )

        // The fixed height keeps the sheet the same size on both tabs and whatever the list
        // length; longer lists scroll inside it.
        LazyColumn(
            modifier = Modifier.height(310.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Index 0 shows presets and every other index shows automation, so the pill's option
            // order must stay "Presets", "Automation" to match this branch and the Add Rule check
            // above.
            when (selectedTab(tab)) {
                0 -> {
                    // Keys must be unique. Compose throws on duplicate item keys, so two profiles
                    // sharing an id would fail here.
                    items(profilesOf(profiles), key = { it.id }) { profile ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .audioCardSurface(tokens = tokens)
                                    .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = profile.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                                Text(text = profile.description, style = MaterialTheme.typography.bodySmall, color = tokens.mutedText)
                            }
                            // The profile is applied before the sheet closes; dismissal does not
                            // wait for any result of applyProfile.
                            ZenvolixSecondaryButton(
                                onClick = {
                                    viewModel.applyProfile(profile.id)
                                    onDismiss()
                                },
                                modifier = Modifier.height(36.dp),
                                minWidth = 72.dp,
                            ) {
                                Text(text = "Apply")
                            }
                        }
                    }
                }
                else -> {
                    // With no rules, an explanatory card stands in for an empty list.
                    if (rulesOf(rules).isEmpty()) {
                        item {
                            Surface(
                                color = tokens.secondarySurface,
                                shape = RoundedCornerShape(tokens.elementRadius),
                                border = BorderStroke(1.dp, tokens.separator.copy(alpha = 0.34f)),
                            ) {
                                Text(
                                    text = "Global automation monitors connected sessions and toggles audio muting when apps start or stop.",
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = tokens.mutedText,
                                )
                            }
                        }
                    } else {
                        // Rule ids must be unique for the same reason as the profile keys.
                        items(rulesOf(rules), key = { it.id }) { rule ->
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .audioCardSurface(tokens = tokens)
                                        .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(text = rule.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                                    // Only OPEN reads as "Opens"; any other trigger value is
                                    // labelled as closing.
                                    val triggerName = if (rule.trigger == AutomationTrigger.OPEN) "Opens on client" else "Closes on client"
                                    // A rule whose target profile is not in the current list, for
                                    // example after that profile is gone, is still shown, labelled
                                    // "Unknown Profile". Each row scans the profile list.
                                    val profileName =
                                        profilesOf(profiles).firstOrNull { it.id == rule.targetProfileId }?.name
                                            ?: "Unknown Profile"
                                    Text(
                                        text = "$triggerName -> $profileName",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.White,
                                    )
                                }
                                // The switch shows rule.enabled from state and has no local copy,
                                // so the toggle only appears once the view model publishes the
                                // updated rule list.
                                Switch(
                                    checked = rule.enabled,
                                    onCheckedChange = {
                                        viewModel.setAutomationRuleEnabled(rule.id, it)
                                    },
                                    modifier = Modifier.scale(0.82f),
                                )
                                // Deletion goes straight to the view model with no confirmation
                                // step.
                                IconButton(onClick = { viewModel.deleteAutomationRule(rule.id) }) {
                                    androidx.compose.material3.Icon(
                                        imageVector =
                                            com.composables.icons.lucide.Lucide.Trash2,
                                        contentDescription = "Delete rule",
                                        tint = tokens.mutedText,
                                        modifier = Modifier.size(18.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * These helpers read and write the given MutableState. A read during composition subscribes the
 * caller to later changes of that state.
 */
private fun selectedTrigger(target: MutableState<AutomationTrigger>): AutomationTrigger {
    return target.value
}

private fun setSelectedTrigger(
    target: MutableState<AutomationTrigger>,
    value: AutomationTrigger,
) {
    target.value = value
}

private fun selectedProfileId(target: MutableState<String>): String {
    return target.value
}

private fun setSelectedProfileId(
    target: MutableState<String>,
    value: String,
) {
    target.value = value
}
