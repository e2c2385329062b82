package com.zenvolix.host.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.ui.AudioScreen
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.features.battery.ui.BatteryScreen
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.explore.ui.ExploreScreen
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.files.ui.FilesScreen
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.features.shell.ui.ShellScreen
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.features.tools.ui.IconStudioScreen
import com.zenvolix.host.features.tools.ui.WifiShareScreen
import com.zenvolix.host.ui.screens.AccessHubScreen
import com.zenvolix.host.ui.screens.ZenvolixScreen
import com.zenvolix.host.ui.screens.HomeDashboardScreen
import com.zenvolix.host.ui.screens.SettingsScreen
import com.zenvolix.host.ui.screens.SettingsTab
import com.zenvolix.host.ui.screens.StudioRoute

// Content of the animated route host inside StudioAppRoot: draws the screen for each route.
@Composable
private fun AnimatedContentScope.StudioRouteContent(
    route: StudioRoute,
    onNavigate: (StudioRoute) -> Unit,
    mainViewModel: MainViewModel,
    shellViewModel: ShellViewModel,
    exploreViewModel: ExploreViewModel,
    filesViewModel: FilesViewModel,
    audioViewModel: AudioViewModel,
    batteryViewModel: BatteryViewModel,
    toolsViewModel: ToolsViewModel,
    showAuthSheet: MutableState<Boolean>,
    accessRefreshing: MutableState<Boolean>,
    showShellPairSheet: MutableState<Boolean>,
    showFilesSortSheet: MutableState<Boolean>,
    showFilesBookmarksSheet: MutableState<Boolean>,
    showFilesCreateFolder: MutableState<Boolean>,
    showFilesCreateFormat: MutableState<Boolean>,
    triggerBatchRename: MutableState<Boolean>,
    triggerDeleteSelected: MutableState<Boolean>,
    showAudioProfilesSheet: MutableState<Boolean>,
    showBatteryAlarmSheet: MutableState<Boolean>,
    settingsTab: MutableState<SettingsTab>,
    forceOnboarding: MutableState<Boolean>,
) {
    // Each route draws exactly one screen. The shared MutableState flags are owned by the caller
    // and are only read or reset here.
    when (route) {
        StudioRoute.HOST -> HomeDashboardScreen(mainViewModel, onNavigate)
        StudioRoute.ICONS -> IconStudioScreen(toolsViewModel)
        // settingsTab is passed in as the starting tab only. Nothing here writes a tab change made
        // inside Settings back into it.
        StudioRoute.SETTINGS -> SettingsScreen(
            viewModel = mainViewModel,
            batteryViewModel = batteryViewModel,
            initialTab = settingsTab.value,
            onNavigateToPrivilege = { onNavigate(StudioRoute.ACCESS) },
            onTrustedDevices = { showAuthSheet.value = true },
            onOpenSetupWizard = { forceOnboarding.value = true },
            onGrantBatteryPermission = { shellViewModel.grantSelfPrivileges() },
        )
        // Trusted devices opens the same auth sheet as Settings, through the shared showAuthSheet
        // flag.
        StudioRoute.ZENVOLIX -> ZenvolixScreen(
            viewModel = mainViewModel,
            onTrustedDevices = { showAuthSheet.value = true },
            onNavigateToPrivilege = { onNavigate(StudioRoute.ACCESS) },
        )
        // accessRefreshing is only read here. refreshAccess is expected to set and clear it.
        StudioRoute.ACCESS -> AccessHubScreen(
            viewModel = mainViewModel,
            onGrantPrivilege = { shellViewModel.grantSelfPrivileges() },
            onOpenShell = {
                mainViewModel.setModuleEnabled("shell", true)
                onNavigate(StudioRoute.SHELL)
            },
            isRefreshing = accessRefreshing.value,
            onRefresh = { mainViewModel.refreshAccess() },
        )
        StudioRoute.SHELL -> ShellScreen(
            viewModel = shellViewModel,
            showPairSheet = showShellPairSheet.value,
            onDismissPairSheet = { showShellPairSheet.value = false },
        )
        // The two trigger flags are one-shot. The screen must call the consumed callback once it
        // acts. Otherwise the flag stays true, and writing true again would not count as a change,
        // so the next request would be lost.
        StudioRoute.FILES -> FilesScreen(
            viewModel = filesViewModel,
            accessViewModel = mainViewModel,
            showSortSheet = showFilesSortSheet.value,
            onDismissSortSheet = { showFilesSortSheet.value = false },
            showBookmarksSheet = showFilesBookmarksSheet.value,
            onDismissBookmarksSheet = { showFilesBookmarksSheet.value = false },
            showCreateFolder = showFilesCreateFolder.value,
            onDismissCreateFolder = { showFilesCreateFolder.value = false },
            showCreateFormat = showFilesCreateFormat.value,
            onDismissCreateFormat = { showFilesCreateFormat.value = false },
            triggerBatchRename = triggerBatchRename.value,
            onTriggerConsumed = { triggerBatchRename.value = false },
            triggerDeleteSelected = triggerDeleteSelected.value,
            onDeleteSelectedConsumed = { triggerDeleteSelected.value = false },
        )
        StudioRoute.EXPLORE -> ExploreScreen(exploreViewModel)
        StudioRoute.BATTERY -> BatteryScreen(
            viewModel = batteryViewModel,
            showAlarmSheet = showBatteryAlarmSheet.value,
            onDismissAlarmSheet = { showBatteryAlarmSheet.value = false },
        )
        // This opens the shell the same way as Access: the module is enabled first, then the route
        // changes.
        StudioRoute.AUDIO -> AudioScreen(
            viewModel = audioViewModel,
            showProfilesSheet = showAudioProfilesSheet.value,
            onDismissProfilesSheet = { showAudioProfilesSheet.value = false },
            onOpenShell = {
                mainViewModel.setModuleEnabled("shell", true)
                onNavigate(StudioRoute.SHELL)
            },
        )
        StudioRoute.WIFI_SHARE -> WifiShareScreen(toolsViewModel)
    }
}
