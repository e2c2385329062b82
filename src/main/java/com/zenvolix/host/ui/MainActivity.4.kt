package com.zenvolix.host.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.screens.StudioRoute
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Settings

// Action row of the studio app root: one icon button for the current route,
// followed by a settings button when the route has one.
@Composable
private fun studioTopBarActions(
    currentRoute: MutableState<StudioRoute>,
    tokens: StudioTokens,
    permissions: State<PermissionSnapshot>,
    accessRefreshing: MutableState<Boolean>,
    mainViewModel: MainViewModel,
    filesLoading: State<Boolean>,
    filesViewModel: FilesViewModel,
    exploreLoading: State<Boolean>,
    exploreViewModel: ExploreViewModel,
    batteryLive: State<LiveBatteryState>,
    batteryViewModel: BatteryViewModel,
    showBatteryAlarmSheet: MutableState<Boolean>,
    audioRefreshing: State<Boolean>,
    audioViewModel: AudioViewModel,
    iconsLoading: State<Boolean>,
    toolsViewModel: ToolsViewModel,
    openSettings: (SettingsTab) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val route = currentRoute.value
        when (route) {
            StudioRoute.FILES -> {
                // Only shown once all-files access is granted.
                if (permissions.value.allFilesAccessEnabled) {
                    // Keying remember on the view model keeps the same lambda instance across
                    // recompositions and only rebuilds it when a different view model is passed
                    // in.
                    val refreshFiles = remember(filesViewModel) {
                        { filesViewModel.loadDirectory(refresh = true) }
                    }
                    StudioIconButton(
                        icon = Lucide.RotateCcw,
                        contentDescription = "Refresh folder",
                        onClick = refreshFiles,
                        loading = filesLoading.value,
                    )
                }
            }

            StudioRoute.EXPLORE -> {
                StudioIconButton(
                    icon = Lucide.RotateCcw,
                    contentDescription = "Refresh apps",
                    onClick = remember(exploreViewModel) { { exploreViewModel.refresh() } },
                    loading = exploreLoading.value,
                )
            }

            StudioRoute.BATTERY -> {
                val live = batteryLive.value
                // The bell is highlighted when the charge alarm lies within 50..100 or the
                // high-temperature alert is on. A stored value of 0 or 40 counts as off, and 80
                // counts as on.
                val alarmActive = live.chargeAlarmPercent in 50..100 ||
                    batteryViewModel.isHighTempAlertEnabled()
                StudioIconButton(
                    icon = Lucide.Bell,
                    contentDescription = "Battery alarm",
                    onClick = remember { { showBatteryAlarmSheet.value = true } },
                    tint = if (alarmActive) tokens.brandBright else MaterialTheme.colorScheme.onSurface,
                )
            }

            StudioRoute.AUDIO -> {
                StudioIconButton(
                    icon = Lucide.RotateCcw,
                    contentDescription = "Refresh audio devices",
                    onClick = remember(audioViewModel) { { audioViewModel.refresh() } },
                    loading = audioRefreshing.value,
                )
            }

            StudioRoute.ICONS -> {
                StudioIconButton(
                    icon = Lucide.RotateCcw,
                    contentDescription = "Reload icons",
                    onClick = remember(toolsViewModel) { { toolsViewModel.loadIconsIfNeeded(true) } },
                    loading = iconsLoading.value,
                )
            }

            StudioRoute.ACCESS -> {
                StudioIconButton(
                    icon = Lucide.RotateCcw,
                    contentDescription = "Refresh permissions",
                    onClick = remember(mainViewModel) {
                        {
                            // The spinner is turned on before the refresh starts, so it shows at
                            // once. Nothing in this row sets it back to false, so that has to
                            // happen wherever the refresh result is handled.
                            accessRefreshing.value = true
                            mainViewModel.refreshPermissions()
                        }
                    },
                    loading = accessRefreshing.value,
                )
            }

            else -> Unit
        }

        if (currentRoute.value.hasSettingsButton) {
            StudioIconButton(
                icon = Lucide.Settings,
                contentDescription = "Settings",
                onClick = remember { { openSettings(currentRoute.value.defaultSettingsTab()) } },
            )
        }
    }
}
