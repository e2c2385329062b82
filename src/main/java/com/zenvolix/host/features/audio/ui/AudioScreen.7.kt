package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationTrigger
import com.zenvolix.host.ui.design.ButtonVariant
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioButton
import com.zenvolix.host.ui.design.StudioDeviceTile
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioPanel
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioSegmentedControl
import com.zenvolix.host.ui.design.StudioSpacer
import com.zenvolix.host.ui.design.StudioText
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Waves
import com.composables.icons.lucide.Zap

// Row content of a device tile: icon, name and connection type, selection check and rename button.
@Composable
private fun RowScope.audioDeviceTileContent(
    icon: ImageVector,
    selected: Boolean,
    tokens: StudioTokens,
    onRename: () -> Unit,
    device: AudioDevice,
) {
    // The brand tint marks the selected device. Every other device uses cyan.
    StudioIconTile(
        icon = icon,
        tint = if (selected) tokens.brand else ZenvolixPalette.cyan500,
        size = 36.dp,
        cornerRadius = 16.dp,
    )
    Spacer(Modifier.width(12.dp))
    // Weight 1 gives the text column all leftover width, so a long name is ellipsized and the
    // check and rename button keep their space.
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
        Text(
            device.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            device.connectionType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The check and its trailing gap are added only for the selected device. Otherwise the rename
    // button sits right after the text.
    if (selected) {
        Icon(
            Lucide.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tokens.brandBright,
        )
        Spacer(Modifier.width(6.dp))
    }
    StudioIconButton(
        icon = Lucide.Pencil,
        contentDescription = "Rename device",
        onClick = onRename,
        modifier = Modifier.size(32.dp),
    )
}

@Composable
private fun AudioProfilesSheet(
  viewModel: AudioViewModel,
  onDismiss: () -> Unit,
) {
  val tokens = LocalStudioTokens.current
  val profiles by viewModel.profiles.collectAsState()
  val rules by viewModel.rules.collectAsState()
  // 0 is the Profiles tab and 1 is the Rules tab, matching the order of the options list below.
  var tab by remember { mutableStateOf(0) }
  var showAddRule by remember { mutableStateOf(false) }

  StudioBottomSheet(onDismiss = onDismiss) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
      StudioSectionHeader(title = "Profiles & routing", subtitle = "Manage reusable audio configurations")
      StudioSpacer(16.dp)

      StudioSegmentedControl(
        options = listOf("Profiles", "Rules"),
        selected = tab,
        onSelect = { tab = it },
        modifier = Modifier.fillMaxWidth(),
      )
      StudioSpacer(16.dp)

      // Only 0 and 1 have branches, so any other index shows nothing under the control.
      when (tab) {
        // ── Profiles tab ──
        0 -> {
          if (profiles.isEmpty()) {
            StudioEmptyState(
              icon = Lucide.Waves,
              title = "No profiles yet",
              subtitle = "Create a profile to save a preferred input and output setup.",
            )
          } else {
            // Each profile is a plain tile with an 8dp gap after it.
            profiles.forEach { profile ->
              StudioDeviceTile(
                icon = Lucide.Waves,
                name = profile.name,
                subtitle = "Profile",
              )
              Spacer(Modifier.height(8.dp))
            }
          }
          StudioSpacer(12.dp)
        }

        // ── Rules tab ──
        1 -> {
          if (rules.isEmpty()) {
            StudioEmptyState(
              icon = Lucide.Zap,
              title = "No automation rules",
              subtitle = "Rules switch profiles automatically, like plugging in headphones.",
            )
          } else {
            rules.forEach { rule ->
              StudioPanel(modifier = Modifier.fillMaxWidth()) {
                Row(
                  verticalAlignment = Alignment.CenterVertically,
                  modifier = Modifier.fillMaxWidth().padding(12.dp),
                ) {
                  Column(modifier = Modifier.weight(1f)) {
                    // The trigger label is the heading of the rule, and the target profile is
                    // shown beneath it.
                    Text(rule.trigger.label, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                    StudioSpacer(4.dp)
                    // A rule whose profileId matches no loaded profile is still listed, with
                    // "Unknown" as the profile name.
                    val profileName = profiles.find { it.id == rule.profileId }?.name ?: "Unknown"
                    StudioText(
                      "→ Apply \"$profileName\"",
                      color = MaterialTheme.colorScheme.onSurfaceVariant,
                      style = MaterialTheme.typography.labelSmall,
                    )
                  }
                  // The switch shows rule.isEnabled from the rules flow. It moves only after the
                  // view model updates that flow, not from local state.
                  Switch(
                    checked = rule.isEnabled,
                    onCheckedChange = { viewModel.setRuleEnabled(id = rule.id, isEnabled = it) },
                  )
                }
              }
              StudioSpacer(8.dp)
            }
          }
          StudioSpacer(12.dp)
          // The button appears even with no profiles. The dialog then stays hidden because of the
          // profiles check below.
          StudioButton(
            onClick = { showAddRule = true },
            icon = Icons.Default.Add,
            contentDescription = "Add rule",
            text = "Add rule",
            variant = ButtonVariant.SECONDARY,
            modifier = Modifier.fillMaxWidth(),
          )
          StudioSpacer(12.dp)
        }
      }
    }
  }

  // Dialog
  if (showAddRule && profiles.isNotEmpty()) {
    // The dialog is composed only while showAddRule is true and there is at least one profile.
    // Leaving composition drops these remembered values, so each opening starts again from the
    // first trigger choice and the first profile.
    var selectedTrigger by remember { mutableStateOf(AutomationTrigger.HEADPHONES_CONNECTED) }
    // first() cannot throw here because the enclosing check requires a non-empty list. The value
    // is not re-read if profiles change while the dialog is open.
    var selectedProfileId by remember { mutableStateOf(profiles.first().id) }

    AlertDialog(
      onDismissRequest = { showAddRule = false },
      confirmButton = {
        Text(
          "Save",
          modifier = Modifier.clickable {
            // Saving closes the dialog only after the add call has been made. Cancel and dismiss
            // close it without saving.
            viewModel.addRule(selectedTrigger, selectedProfileId)
            showAddRule = false
          },
          color = tokens.brand,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelMedium,
        )
      },
      dismissButton = {
        Text(
          "Cancel",
          modifier = Modifier.clickable { showAddRule = false },
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontWeight = FontWeight.Medium,
          style = MaterialTheme.typography.labelMedium,
        )
      },
      title = { Text("New rule") },
      text = {
        Column {
          Text(
            "When:",
            style = MaterialTheme.typography.labelSmall,
            color = tokens.brand
          )
          StudioSpacer(4.dp)
          // There is one row per AutomationTrigger entry. The row and its radio button set the
          // same state, so tapping anywhere on the row selects it.
          AutomationTrigger.entries.forEach { trigger ->
            Row(
              modifier = Modifier.fillMaxWidth().height(40.dp)
                .clickable { selectedTrigger = trigger },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              RadioButton(
                selected = selectedTrigger == trigger,
                onClick = { selectedTrigger = trigger },
                colors = RadioButtonDefaults.colors(selectedColor = tokens.brand)
              )
              Text(trigger.label, style = MaterialTheme.typography.bodyMedium)
            }
          }
          StudioSpacer(8.dp)
          Text(
            "Apply:",
            style = MaterialTheme.typography.labelSmall,
            color = tokens.brand
          )
          StudioSpacer(4.dp)
          // The profile choices come from the same profiles state as the tabs.
          profiles.forEach { profile ->
            Row(
              modifier = Modifier.fillMaxWidth().height(40.dp)
                .clickable { selectedProfileId = profile.id },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              RadioButton(
                selected = selectedProfileId == profile.id,
                onClick = { selectedProfileId = profile.id },
                colors = RadioButtonDefaults.colors(selectedColor = tokens.brand)
              )
              Text(profile.name, style = MaterialTheme.typography.bodyMedium)
            }
          }
        }
      },
    )
  }
}
