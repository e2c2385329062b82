package com.zenvolix.host.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.AdbStatusSnapshot
import com.zenvolix.host.data.PermissionSnapshot
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.battery.BatteryTab
import com.zenvolix.host.features.battery.LiveBatteryState
import com.zenvolix.host.features.explore.ExploreIndex
import com.zenvolix.host.features.explore.ExploreSegment
import com.zenvolix.host.features.files.FileItem
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.ui.screens.SettingsTab
import com.zenvolix.host.ui.screens.StudioRoute

// Readers and writers for the state held by StudioAppRoot.
private fun readOnboardingCompleted(onboardingCompletedDelegate: State<Boolean>): Boolean {
        // Each reader returns the current value of its State. A read made during composition
        // subscribes that scope, so a later change to the value recomposes it.
        return onboardingCompletedDelegate.value
    }

private fun readEnabledModules(enabledModulesDelegate: State<Set<String>>): Set<String> {
        return enabledModulesDelegate.value
    }

private fun readThemeMode(themeModeDelegate: State<ThemeMode>): ThemeMode {
        return themeModeDelegate.value
    }

private fun readAuthState(authStateDelegate: State<AuthUiState>): AuthUiState {
        return authStateDelegate.value
    }

private fun readPermissions(permissionsDelegate: State<PermissionSnapshot>): PermissionSnapshot {
        return permissionsDelegate.value
    }

private fun readAdbStatus(adbStatusDelegate: State<AdbStatusSnapshot>): AdbStatusSnapshot {
        return adbStatusDelegate.value
    }

private fun readSessionState(sessionStateDelegate: State<HostSessionState>): HostSessionState {
        return sessionStateDelegate.value
    }

private fun readSocketState(socketStateDelegate: State<SocketConnectionState>): SocketConnectionState {
        return socketStateDelegate.value
    }

/**
 * The index may be null, so callers must handle its absence.
 */
private fun readExploreIndex(exploreIndexDelegate: State<ExploreIndex?>): ExploreIndex? {
        return exploreIndexDelegate.value
    }

private fun readExploreSegment(exploreSegmentDelegate: State<ExploreSegment>): ExploreSegment {
        return exploreSegmentDelegate.value
    }

private fun readExploreLoading(exploreLoadingDelegate: State<Boolean>): Boolean {
        return exploreLoadingDelegate.value
    }

private fun readBatteryTab(batteryTabDelegate: State<BatteryTab>): BatteryTab {
        return batteryTabDelegate.value
    }

private fun readBatteryLive(batteryLiveDelegate: State<LiveBatteryState>): LiveBatteryState {
        return batteryLiveDelegate.value
    }

private fun readAudioRefreshing(audioRefreshingDelegate: State<Boolean>): Boolean {
        return audioRefreshingDelegate.value
    }

private fun readAudioTestingMic(audioTestingMicDelegate: State<Boolean>): Boolean {
        return audioTestingMicDelegate.value
    }

private fun readFilesPath(filesPathDelegate: State<String>): String {
        return filesPathDelegate.value
    }

private fun readFilesList(filesListDelegate: State<List<FileItem>>): List<FileItem> {
        return filesListDelegate.value
    }

private fun readSelectedFiles(selectedFilesDelegate: State<Set<String>>): Set<String> {
        return selectedFilesDelegate.value
    }

private fun readClipboardFiles(clipboardFilesDelegate: State<List<String>>): List<String> {
        return clipboardFilesDelegate.value
    }

private fun readFilesLoading(filesLoadingDelegate: State<Boolean>): Boolean {
        return filesLoadingDelegate.value
    }

private fun readWifiRunning(wifiRunningDelegate: State<Boolean>): Boolean {
        return wifiRunningDelegate.value
    }

private fun readWifiToggling(wifiTogglingDelegate: State<Boolean>): Boolean {
        return wifiTogglingDelegate.value
    }

/**
 * The active URL is nullable. Callers must check it before use, as onCopyWifiUrl does.
 */
private fun readWifiActiveUrl(wifiActiveUrlDelegate: State<String?>): String? {
        return wifiActiveUrlDelegate.value
    }

private fun readIconsLoading(iconsLoadingDelegate: State<Boolean>): Boolean {
        return iconsLoadingDelegate.value
    }

/**
 * Each MutableState has a read/write pair. A write replaces the held value, and scopes that read
 * it are notified through the snapshot system.
 */
private fun readForceOnboarding(forceOnboardingDelegate: MutableState<Boolean>): Boolean {
        return forceOnboardingDelegate.value
    }

private fun writeForceOnboarding(forceOnboardingDelegate: MutableState<Boolean>, value: Boolean) {
        forceOnboardingDelegate.value = value
    }

private fun readAccessRefreshing(accessRefreshingDelegate: MutableState<Boolean>): Boolean {
        return accessRefreshingDelegate.value
    }

private fun writeAccessRefreshing(accessRefreshingDelegate: MutableState<Boolean>, value: Boolean) {
        accessRefreshingDelegate.value = value
    }

private fun readCurrentRoute(currentRouteDelegate: MutableState<StudioRoute>): StudioRoute {
        return currentRouteDelegate.value
    }

/**
 * Only the current route is replaced here. The previous route is a separate state and has to be
 * written on its own.
 */
private fun writeCurrentRoute(currentRouteDelegate: MutableState<StudioRoute>, route: StudioRoute) {
        currentRouteDelegate.value = route
    }

/**
 * The previous route is nullable, and null means no earlier route is stored.
 */
private fun readPreviousRoute(previousRouteDelegate: MutableState<StudioRoute?>): StudioRoute? {
        return previousRouteDelegate.value
    }

/**
 * Passing null clears the stored previous route.
 */
private fun writePreviousRoute(previousRouteDelegate: MutableState<StudioRoute?>, route: StudioRoute?) {
        previousRouteDelegate.value = route
    }

private fun readSettingsTab(settingsTabDelegate: MutableState<SettingsTab>): SettingsTab {
        return settingsTabDelegate.value
    }

private fun writeSettingsTab(settingsTabDelegate: MutableState<SettingsTab>, tab: SettingsTab) {
        settingsTabDelegate.value = tab
    }

private fun readShowModuleSwitcher(showModuleSwitcherDelegate: MutableState<Boolean>): Boolean {
        return showModuleSwitcherDelegate.value
    }

private fun writeShowModuleSwitcher(showModuleSwitcherDelegate: MutableState<Boolean>, value: Boolean) {
        showModuleSwitcherDelegate.value = value
    }

private fun readShowSpotlightSheet(showSpotlightSheetDelegate: MutableState<Boolean>): Boolean {
        return showSpotlightSheetDelegate.value
    }

private fun writeShowSpotlightSheet(showSpotlightSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showSpotlightSheetDelegate.value = value
    }

private fun readShowAuthSheet(showAuthSheetDelegate: MutableState<Boolean>): Boolean {
        return showAuthSheetDelegate.value
    }

private fun writeShowAuthSheet(showAuthSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showAuthSheetDelegate.value = value
    }

private fun readShowFilesFabMenu(showFilesFabMenuDelegate: MutableState<Boolean>): Boolean {
        return showFilesFabMenuDelegate.value
    }

private fun writeShowFilesFabMenu(showFilesFabMenuDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesFabMenuDelegate.value = value
    }

private fun readShowFilesSortSheet(showFilesSortSheetDelegate: MutableState<Boolean>): Boolean {
        return showFilesSortSheetDelegate.value
    }

private fun writeShowFilesSortSheet(showFilesSortSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesSortSheetDelegate.value = value
    }

private fun readShowFilesBookmarksSheet(showFilesBookmarksSheetDelegate: MutableState<Boolean>): Boolean {
        return showFilesBookmarksSheetDelegate.value
    }

private fun writeShowFilesBookmarksSheet(showFilesBookmarksSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesBookmarksSheetDelegate.value = value
    }

private fun readShowFilesCreateFolder(showFilesCreateFolderDelegate: MutableState<Boolean>): Boolean {
        return showFilesCreateFolderDelegate.value
    }

private fun writeShowFilesCreateFolder(showFilesCreateFolderDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesCreateFolderDelegate.value = value
    }

private fun readShowFilesCreateFormat(showFilesCreateFormatDelegate: MutableState<Boolean>): Boolean {
        return showFilesCreateFormatDelegate.value
    }

private fun writeShowFilesCreateFormat(showFilesCreateFormatDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesCreateFormatDelegate.value = value
    }

private fun readTriggerBatchRename(triggerBatchRenameDelegate: MutableState<Boolean>): Boolean {
        return triggerBatchRenameDelegate.value
    }

private fun writeTriggerBatchRename(triggerBatchRenameDelegate: MutableState<Boolean>, value: Boolean) {
        triggerBatchRenameDelegate.value = value
    }

private fun readTriggerDeleteSelected(triggerDeleteSelectedDelegate: MutableState<Boolean>): Boolean {
        return triggerDeleteSelectedDelegate.value
    }

private fun writeTriggerDeleteSelected(triggerDeleteSelectedDelegate: MutableState<Boolean>, value: Boolean) {
        triggerDeleteSelectedDelegate.value = value
    }

private fun readShowBatteryAlarmSheet(showBatteryAlarmSheetDelegate: MutableState<Boolean>): Boolean {
        return showBatteryAlarmSheetDelegate.value
    }

private fun writeShowBatteryAlarmSheet(showBatteryAlarmSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showBatteryAlarmSheetDelegate.value = value
    }

private fun readShowAudioProfilesSheet(showAudioProfilesSheetDelegate: MutableState<Boolean>): Boolean {
        return showAudioProfilesSheetDelegate.value
    }

private fun writeShowAudioProfilesSheet(showAudioProfilesSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showAudioProfilesSheetDelegate.value = value
    }

private fun readShowShellPairSheet(showShellPairSheetDelegate: MutableState<Boolean>): Boolean {
        return showShellPairSheetDelegate.value
    }

private fun writeShowShellPairSheet(showShellPairSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showShellPairSheetDelegate.value = value
    }

private fun onToggleHostOnline(mainViewModel: MainViewModel, isHostOnline: Boolean) {
    // Passes the negation of the current flag, so this always asks for the opposite state. An
    // online host stops the presence service, and an offline host starts it.
    mainViewModel.toggleRemotePresenceService(!isHostOnline)
}

// With ADB connected the shell grants itself privileges; otherwise the shell module is enabled and opened.
private fun onGrantShellPrivileges(shellViewModel: ShellViewModel, mainViewModel: MainViewModel, navigateTo: (StudioRoute) -> Unit, adbStatusDelegate: State<AdbStatusSnapshot>) {
    // Only CONNECTED takes the privilege path. Every other ADB state falls through to enabling and
    // opening the shell module.
    if (readAdbStatus(adbStatusDelegate).state == AdbConnectionState.CONNECTED) {
        shellViewModel.grantSelfPrivileges()
    } else {
        // The shell module is switched on before navigating, so the shell route is opened with the
        // module already enabled.
        mainViewModel.setModuleEnabled("shell", true)
        navigateTo(StudioRoute.SHELL)
    }
}

private fun onCopyWifiUrl(clipboard: ClipboardManager, context: Context, wifiActiveUrlDelegate: State<String?>) {
        // The URL is read once into a local. The value that is checked is then the same value that
        // is copied, even if the state changes in between, and the local lets the compiler
        // smart-cast it to non-null.
        val url = readWifiActiveUrl(wifiActiveUrlDelegate)
        // isNullOrBlank treats null, empty and whitespace-only URLs the same way. All three leave
        // the clipboard untouched and show the "Start server first" toast.
        if (!url.isNullOrBlank()) {
            // The Compose ClipboardManager takes an AnnotatedString, so the plain URL is wrapped
            // without any styling.
            clipboard.setText(AnnotatedString(url))
            Toast.makeText(context, "URL copied", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Start server first", Toast.LENGTH_SHORT).show()
        }
    }
