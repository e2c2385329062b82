package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.RoutingMode
import com.zenvolix.host.features.audio.SystemCapabilities
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioSegmentedPill
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Speaker

// Hero card content: routing status dots, the locked output and input tiles,
// the last error, the routing mode pill and the two action buttons.
@Composable
internal fun ColumnScope.HeroCard(
    viewModel: AudioViewModel,
    serviceRunning: State<Boolean>,
    caps: State<SystemCapabilities>,
    lockedOutput: State<AudioDevice?>,
    lockedInput: State<AudioDevice?>,
    lastError: State<String?>,
    activeMode: State<RoutingMode>,
    localProfilesOpen: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One flag drives both the label and the tone, so they cannot disagree.
        StudioStatusDot(
            label = if (serviceRunning.value) "Audio Matrix Locked" else "System Default Routing",
            tone = if (serviceRunning.value) StatusTone.SUCCESS else StatusTone.NEUTRAL,
        )
        StudioStatusDot(
            label = when {
                // Order matters: a connection that can route media is checked first, so "ADB (API
                // < 31)" shows only when ADB is connected but media routing is unsupported.
                caps.value.supportsAdbMediaRouting -> "ADB Connected"
                caps.value.adbConnected -> "ADB (API < 31)"
                else -> "VoIP Mode"
            },
            tone = if (caps.value.supportsAdbMediaRouting) StatusTone.SUCCESS else StatusTone.NEUTRAL,
            pulse = false,
        )
    }

    Spacer(modifier = Modifier.height(12.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The tile is accented only while an output device is locked.
        StudioNestedTile(
            modifier = Modifier.weight(1f),
            active = lockedOutput.value != null,
            contentPadding = PaddingValues(12.dp),
        ) {
            StudioIconTile(
                icon = Lucide.Speaker,
                tint = Color(0xFFEC4899),
                size = 34.dp,
                iconSize = 16.dp,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "OUTPUT",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no locked output the tile reads as automatic routing rather than showing an
                // empty name.
                val label = lockedOutput.value?.name ?: "Auto · Default"
                Text(
                    label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Mirrors the output tile: accented only while an input device is locked.
        StudioNestedTile(
            modifier = Modifier.weight(1f),
            active = lockedInput.value != null,
            contentPadding = PaddingValues(12.dp),
        ) {
            StudioIconTile(
                icon = Lucide.Mic,
                tint = ZenvolixPalette.cyan500,
                size = 34.dp,
                iconSize = 16.dp,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "INPUT",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no locked input the tile reads as automatic routing rather than showing an
                // empty name.
                val label = lockedInput.value?.name ?: "Auto · Default"
                Text(
                    label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    // Copied to a local so the null check from isNullOrBlank smart-casts it to String; State.value
    // itself cannot be smart-cast.
    val lastBindError = lastError.value
    // A null or blank error adds neither the spacer nor the dot, so the layout gap closes.
    if (!lastBindError.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(8.dp))
        StudioStatusDot(label = lastBindError, tone = StatusTone.ERROR, pulse = false)
    }

    Spacer(modifier = Modifier.height(14.dp))

    // The option order must match the index mapping: index 1 is ADVANCED and index 0 is every
    // other mode. Reordering the list without changing both mappings would show and set the wrong
    // mode.
    StudioSegmentedPill(
        options = listOf("Call / VoIP", "System Force (ADB)"),
        selectedIndex = if (activeMode.value == RoutingMode.ADVANCED) 1 else 0,
        onSelected = remember(viewModel) { { idx: Int -> viewModel.setMode(if (idx == 1) RoutingMode.ADVANCED else RoutingMode.STANDARD) } },
    )
    Spacer(modifier = Modifier.height(6.dp))
    // Shows the summary of the current mode, so it follows the pill selection.
    Text(
        activeMode.value.summary,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(modifier = Modifier.height(12.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ZenvolixSecondaryButton(
            modifier = Modifier.weight(1f),
            onClick = remember { { localProfilesOpen.value = true } },
            height = 40.dp,
        ) {
            // The icon is decorative because the button text already names the action.
            Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Audio Profiles")
        }

        ZenvolixSecondaryButton(
            modifier = Modifier.weight(1f),
            onClick = remember(viewModel) { { viewModel.resetToDefault() } },
            height = 40.dp,
        ) {
            Icon(Lucide.RefreshCw, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Reset / Auto")
        }
    }
}
