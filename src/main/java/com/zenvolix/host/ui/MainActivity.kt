/*
 * Hosts the whole Compose UI in one activity. onCreate queues a VIEW intent's URI in
 * pendingOpenUri, applies the theme and keep-awake settings, and then composes StudioAppRoot.
 * StudioAppRoot collects flows from MainViewModel and the feature view models and keeps route and
 * sheet flags in remembered MutableState holders. From these it builds the top status label, the
 * tone and the dock actions for the current route. It passes the same holders to
 * StudioAppRootContent, StudioTopBarActions and StudioRouteContent, so a flag written in a child
 * is the one StudioAppRoot reads. onResume refreshes auth, permissions and storage each time the
 * app returns to the front.
 */
package com.zenvolix.host.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.AdbPairingService
import com.zenvolix.host.core.adb.AdbStatusSnapshot
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionSnapshot
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.ui.AudioScreen
import com.zenvolix.host.features.battery.BatteryTab
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.features.battery.LiveBatteryState
import com.zenvolix.host.features.battery.ui.BatteryScreen
import com.zenvolix.host.features.explore.ExploreIndex
import com.zenvolix.host.features.explore.ExploreSegment
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.explore.ui.ExploreScreen
import com.zenvolix.host.features.files.FileItem
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.files.ui.FilesScreen
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.features.shell.ui.ShellScreen
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.features.tools.ui.IconStudioScreen
import com.zenvolix.host.features.tools.ui.WifiShareScreen
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.ui.design.DockActionItem
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioAmbientBackground
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.screens.AccessHubScreen
import com.zenvolix.host.ui.screens.AuthBottomSheet
import com.zenvolix.host.ui.screens.HomeDashboardScreen
import com.zenvolix.host.ui.screens.ModuleSwitcherSheet
import com.zenvolix.host.ui.screens.OnboardingScreen
import com.zenvolix.host.ui.screens.SettingsScreen
import com.zenvolix.host.ui.screens.SettingsTab
import com.zenvolix.host.ui.screens.SpotlightCommandSheet
import com.zenvolix.host.ui.screens.StudioRoute
import com.zenvolix.host.ui.screens.ZenvolixScreen
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.StudioTokens
import com.zenvolix.host.ui.theme.ZenvolixTheme
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ArrowDownUp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.House
import com.composables.icons.lucide.Key
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.Plug
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Shuffle
import com.composables.icons.lucide.SlidersHorizontal
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.Star
import com.composables.icons.lucide.Terminal
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Unplug
import com.composables.icons.lucide.Wifi
import com.composables.icons.lucide.Zap
import kotlinx.coroutines.delay

/**
 * The single activity. MainViewModel comes from viewModels(), so it outlives recreation.
 * pendingOpenUri is Compose state, so a URI set in onNewIntent recomposes StudioAppRoot with the
 * new value.
 */
class MainActivity : ComponentActivity() {

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Null when no open request is waiting. handleIncomingIntent sets it, and StudioAppRoot resets
     * it to null through onConsumeOpenUri after acting on it, so one URI is handled once.
     */
    private val pendingOpenUri = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the launch URI. A
        // recreated activity still holds that intent, whose target was handled the first time.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        // The three settings flows are collected here, above StudioAppRoot, because they feed the
        // theme wrapper and the window flag rather than any single screen.
        setContent {
            val themeMode by mainViewModel.themeMode.collectAsState()
            val accentPreset by mainViewModel.accentPreset.collectAsState()
            val keepScreenAwake by mainViewModel.keepScreenAwake.collectAsState()
            // The stored setting is applied to this window only, so the screen stays on while the
            // app is in front and the flag goes with the window when the app leaves.
            LaunchedEffect(keepScreenAwake) {
                if (keepScreenAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Theme mode and accent preset wrap the whole tree, so changing either one recolors
            // every route and sheet at once.
            ZenvolixTheme(
                themeMode = themeMode,
                accentPreset = accentPreset,
            ) {
                // Reading pendingOpenUri.value here subscribes this content to it. A URI set later
                // by onNewIntent recomposes the root and restarts the effect keyed on the URI.
                StudioAppRoot(
                    mainViewModel = mainViewModel,
                    pendingOpenUri = pendingOpenUri.value,
                    onConsumeOpenUri = { pendingOpenUri.value = null },
                )
            }
        }
    }

    /**
     * Runs on every return to the foreground, including coming back from a system settings screen.
     * Grants made there therefore show up without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        // Clear any pending return type since the user has returned to the app
        PermissionMonitor.setPendingReturnType(null)
        // Stops the watch that the Files dock's Allow Files button arms before it leaves for
        // system settings.
        mainViewModel.cancelPermissionReturnWatch()
        // Firebase and auth state, then permissions, then storage are reread in that order on
        // every resume.
        mainViewModel.refreshFirebaseAndAuth()
        mainViewModel.refreshPermissions()
        mainViewModel.refreshStorage()
    }

    /**
     * setIntent makes the new intent the activity's current one for later getIntent calls. It is
     * then queued exactly as on first launch. There is no saved-state check here because each new
     * intent is a fresh request.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Only ACTION_VIEW intents that carry a data URI are queued. Any other action, or a VIEW
     * intent with no data, leaves pendingOpenUri unchanged, so an earlier unconsumed URI stays
     * pending.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        pendingOpenUri.value = uri
    }
}

/*
 * Root composable of the host app: shows onboarding until it is completed, otherwise the
 * studio shell with the dock actions for the current route and its sheets.
 */
@Composable
fun StudioAppRoot(
    mainViewModel: MainViewModel,
    pendingOpenUri: Uri?,
    onConsumeOpenUri: () -> Unit
) {
    // ViewModels
    val exploreViewModel: ExploreViewModel = viewModel()
    // viewModel() scopes each instance to the activity's ViewModelStoreOwner. The same objects
    // come back on every recomposition, so a feature keeps its state when the user leaves its
    // route and returns.
    val shellViewModel: ShellViewModel = viewModel()
    val filesViewModel: FilesViewModel = viewModel()
    val batteryViewModel: BatteryViewModel = viewModel()
    val audioViewModel: AudioViewModel = viewModel()
    val toolsViewModel: ToolsViewModel = viewModel()

    // States
    val isOnboardingCompleted by mainViewModel.onboardingCompleted.collectAsState()
    val enabledModules by mainViewModel.enabledModules.collectAsState()
    // Kept as a State holder rather than a delegated value, like several holders below, because
    // the holder is passed down and read in the child that uses it.
    val themeMode = mainViewModel.themeMode.collectAsState()
    val authState by mainViewModel.authState.collectAsState()
    // Both forms are kept: the delegated value feeds the status label and dock built here, and the
    // holder is passed to StudioAppRootContent.
    val permissionsState = mainViewModel.permissions.collectAsState()
    val permissions by permissionsState
    val adbStatus by mainViewModel.adbStatus.collectAsState()
    val sessionState by mainViewModel.sessionState.collectAsState()
    val socketState by mainViewModel.socketState.collectAsState()

    // The explore index feeds the spotlight sheet's search; the segment drives both the Explore
    // status label and which Explore dock item is active.
    val exploreIndex by exploreViewModel.index.collectAsState()
    val exploreSegment by exploreViewModel.segment.collectAsState()
    val exploreLoading = exploreViewModel.isLoading.collectAsState()

    // Read here for the Battery status label and to mark the active dock tab.
    val batteryTab by batteryViewModel.selectedTab.collectAsState()
    val batteryLive = batteryViewModel.liveState.collectAsState()

    val audioRefreshing = audioViewModel.isRefreshing.collectAsState()
    // Switches the Audio dock between Test Mic and Stop Mic and the status label between Mic Live
    // and Audio Matrix.
    val isAudioTestingMic by audioViewModel.isTestingMic.collectAsState()

    filesViewModel.currentPath.collectAsState()
    // The list size becomes the Files status label, for example 12 entries show as "12 items".
    val filesListState = filesViewModel.files.collectAsState()
    val filesList by filesListState
    val selectedFiles = filesViewModel.selectedPaths.collectAsState()
    val clipboardFiles = filesViewModel.clipboardPaths.collectAsState()
    val filesLoadingState = filesViewModel.isLoading.collectAsState()
    val filesLoading by filesLoadingState

    // wifiRunning selects the Start or Stop item and the status tone. wifiToggling shows a spinner
    // on that item, and wifiActiveUrl is what Copy URL places on the clipboard.
    val wifiRunning by toolsViewModel.serverRunning.collectAsState()
    val wifiToggling by toolsViewModel.isWifiToggling.collectAsState()
    val wifiActiveUrl by toolsViewModel.activeUrl.collectAsState()
    val iconsLoading = toolsViewModel.iconsLoading.collectAsState()

    // Local states
    val forceOnboardingState = remember { mutableStateOf(false) }
    // When true, onboarding is shown even after it was completed. Settings' setup wizard sets it,
    // and OnboardingScreen's onOpenHome clears it.
    var forceOnboarding by forceOnboardingState
    // Drives the Access refresh spinner. The refresh buttons set it, and the 550 ms effect below
    // clears it, independent of when the permission read finishes.
    val accessRefreshingState = remember { mutableStateOf(false) }
    var accessRefreshing by accessRefreshingState
    // Starts at HOST. It is held by remember, not rememberSaveable, so it resets to HOST whenever
    // this composition is rebuilt from scratch.
    val currentRouteState = remember { mutableStateOf(StudioRoute.HOST) }
    var currentRoute by currentRouteState
    // Return target for Back from Settings, from the dock or the system back. navigateTo and
    // openSettings never store SETTINGS here, so Back cannot land on Settings again.
    val previousRouteState = remember { mutableStateOf(StudioRoute.HOST) }
    var previousRoute by previousRouteState
    // The tab Settings opens on. openSettings writes it, and SettingsScreen receives it as
    // initialTab.
    val settingsTabState = remember { mutableStateOf(SettingsTab.GENERAL) }
    var settingsTab by settingsTabState
    
    // Opened from StudioAppRootContent through its holder and closed by ModuleSwitcherSheet's
    // onDismiss.
    val showModuleSwitcherState = remember { mutableStateOf(false) }
    var showModuleSwitcher by showModuleSwitcherState
    // The only flag delegated straight from remember without a named holder, because just the
    // Search dock item and the spotlight sheet below touch it.
    var showSpotlightSheet by remember { mutableStateOf(false) }
    // Shared by both branches. The Sign In dock item, ZenvolixScreen, Settings and onboarding all
    // set it, and whichever branch is showing draws AuthBottomSheet while it is true.
    val showAuthSheetState = remember { mutableStateOf(false) }
    var showAuthSheet by showAuthSheetState
    // Toggled by the Files dock's New/Close button. navigateTo, openSettings and the back handler
    // all clear it first.
    val showFilesFabMenuState = remember { mutableStateOf(false) }
    var showFilesFabMenu by showFilesFabMenuState
    
    // Open flags for sheets and dialogs drawn inside FilesScreen. Each is cleared by that screen's
    // matching dismiss callback.
    val showFilesSortSheetState = remember { mutableStateOf(false) }
    var showFilesSortSheet by showFilesSortSheetState
    val showFilesBookmarksSheetState = remember { mutableStateOf(false) }
    var showFilesBookmarksSheet by showFilesBookmarksSheetState
    val showFilesCreateFolderState = remember { mutableStateOf(false) }
    var showFilesCreateFolder by showFilesCreateFolderState
    val showFilesCreateFormatState = remember { mutableStateOf(false) }
    var showFilesCreateFormat by showFilesCreateFormatState
    // One-shot requests. Setting one to true asks FilesScreen to run the action once; the screen
    // then calls onTriggerConsumed or onDeleteSelectedConsumed and the flag goes back to false.
    val triggerBatchRenameState = remember { mutableStateOf(false) }
    var triggerBatchRename by triggerBatchRenameState
    val triggerDeleteSelectedState = remember { mutableStateOf(false) }
    var triggerDeleteSelected by triggerDeleteSelectedState
    
    // Set by the bell in StudioTopBarActions and cleared by BatteryScreen's onDismissAlarmSheet.
    val showBatteryAlarmSheetState = remember { mutableStateOf(false) }
    var showBatteryAlarmSheet by showBatteryAlarmSheetState
    // Set by the Audio dock's Profiles item and cleared by AudioScreen's onDismissProfilesSheet.
    val showAudioProfilesSheetState = remember { mutableStateOf(false) }
    var showAudioProfilesSheet by showAudioProfilesSheetState
    // Set by the Shell dock's Pair Code item and cleared by ShellScreen's onDismissPairSheet.
    val showShellPairSheetState = remember { mutableStateOf(false) }
    var showShellPairSheet by showShellPairSheetState

    // LocalContext & Local Clipboard
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Studio design tokens passed down so the top bar can tint the battery bell with brandBright.
    val tokens = LocalStudioTokens.current

    // RECORD_AUDIO permission launcher for Mic Test.
    val micPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // A denial does nothing, so the mic test stays off and the dock keeps showing Test
            // Mic.
            audioViewModel.toggleMicTest()
        }
    }

    // POST_NOTIFICATIONS launcher for one-tap wireless debugging pairing.
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Start the pairing service & wireless debugging screen once notifications can be shown
        if (granted || PermissionMonitor.isNotificationsEnabled(context)) {
            // PermissionMonitor's notification check is consulted as well as the result, so
            // pairing still starts if the dialog reports a denial while notifications are reported
            // enabled. Otherwise nothing starts.
            AdbPairingService.start(context)
            context.startActivity(PermissionMonitor.createWirelessDebuggingIntent())
        }
    }

    // remember without keys keeps one lambda for the whole composition. It writes through the
    // delegated vars, which are backed by the remembered State objects, so it always acts on
    // current values and children receive a stable callback.
    val navigateTo = remember {
        { route: StudioRoute ->
            showFilesFabMenu = false
            // Leaving Settings does not overwrite the return target. Example: HOST, then FILES,
            // then Settings, then ACCESS leaves previousRoute at FILES. A system back from ACCESS
            // still goes to HOST, because only Settings uses previousRoute.
            if (currentRoute != StudioRoute.SETTINGS) {
                previousRoute = currentRoute
            }
            currentRoute = route
        }
    }

    // Same bookkeeping as navigateTo, then the tab and the route are set. Called while already in
    // Settings, it only changes settingsTab and keeps the original return target.
    val openSettings = remember {
        { tab: SettingsTab ->
            showFilesFabMenu = false
            if (currentRoute != StudioRoute.SETTINGS) {
                previousRoute = currentRoute
            }
            settingsTab = tab
            currentRoute = StudioRoute.SETTINGS
        }
    }

    // Redirect to Host if current route or previous route becomes disabled
    LaunchedEffect(enabledModules) {
        // Routes with a null moduleId are never redirected. Example: disabling "files" while on
        // FILES sends the user to HOST, and a stored return target of FILES becomes HOST too. The
        // effect also runs once on first composition.
        if (currentRoute.moduleId != null && currentRoute.moduleId !in enabledModules) {
            currentRoute = StudioRoute.HOST
        }
        if (previousRoute.moduleId != null && previousRoute.moduleId !in enabledModules) {
            previousRoute = StudioRoute.HOST
        }
    }

    // A self-grant (Terminal, Access or Settings) ends with the engine rereading what the device
    // granted; the Access rows read the same permissions, so they are reread with it.
    LaunchedEffect(adbStatus.hasWriteSecureSettings, adbStatus.hasReadLogs) { mainViewModel.refreshPermissions() }

    // Open a file passed in by intent
    LaunchedEffect(pendingOpenUri) {
        // Only a URI whose path names an existing file is acted on. A URI with no path, or with a
        // path that is not on disk, is just consumed. The files module is enabled first so FILES
        // is a valid route for the enabledModules check above.
        pendingOpenUri?.let { uri ->
            val path = uri.path
            if (!path.isNullOrBlank() && java.io.File(path).exists()) {
                mainViewModel.setModuleEnabled("files", true)
                navigateTo(StudioRoute.FILES)
                val fileName = java.io.File(path).name
                // Editable text opens straight in the editor; any other file loads its parent
                // folder instead. For example, /sdcard/a.zip loads /sdcard, while a path with no
                // parent such as "/" loads nothing.
                if (filesViewModel.isEditableText(fileName)) {
                    filesViewModel.openTextEditor(path)
                } else {
                    java.io.File(path).parent?.let {
                        filesViewModel.loadDirectory(it)
                    }
                }
            }
            // Called in every case, even for an unusable path. The key then becomes null, and the
            // effect reruns with nothing to do, so the same URI is never handled twice.
            onConsumeOpenUri()
        }
    }

    // Access Spinner Reset
    LaunchedEffect(accessRefreshing) {
        // Each change of the flag restarts this effect. A change to true waits 550 ms and then
        // clears it, and the change back to false starts a run that does nothing.
        if (accessRefreshing) {
            delay(550)
            accessRefreshing = false
        }
    }

    // The studio shell, with its module switcher and spotlight sheets, exists only in this branch.
    // During onboarding the auth sheet is the only overlay drawn.
    if (isOnboardingCompleted && !forceOnboarding) {
        // Enabled only when back has somewhere to go. On HOST with the FAB menu closed, the system
        // back passes on to the activity. Closing the menu takes priority, Settings returns to
        // previousRoute, and every other route goes straight to HOST.
        BackHandler(enabled = showFilesFabMenu || currentRoute != StudioRoute.HOST) {
            if (showFilesFabMenu) {
                showFilesFabMenu = false
            } else if (currentRoute == StudioRoute.SETTINGS) {
                currentRoute = previousRoute
            } else {
                currentRoute = StudioRoute.HOST
            }
        }

        // Every route is listed and there is no else branch, so adding a StudioRoute fails to
        // compile until it gets a label here. HOST, ICONS and SETTINGS get null.
        val topStatusLabel = when (currentRoute) {
            StudioRoute.HOST -> null
            // Checked in order. Streaming beats a registered socket, which beats signed-out; a
            // signed-in host that is not registered shows Standby.
            StudioRoute.ZENVOLIX -> when {
                sessionState is HostSessionState.Streaming -> "Live Stream"
                socketState is SocketConnectionState.Registered -> "Host Ready"
                !authState.isSignedIn -> "Sign In Needed"
                else -> "Standby"
            }
            // Example: grantedCount 3 with all-files access off shows "3/5 Core · Files Needed".
            StudioRoute.ACCESS -> "${permissions.grantedCount}/5 Core · ${if (permissions.allFilesAccessEnabled) "Files OK" else "Files Needed"}"
            // When connected with no uidLabel, the fallback text "UID 2000" is shown. Any state
            // other than CONNECTED shows ADB Offline.
            StudioRoute.SHELL -> if (adbStatus.state == AdbConnectionState.CONNECTED) adbStatus.uidLabel ?: "UID 2000" else "ADB Offline"
            // Without all-files access the count is replaced by Access Needed, even if filesList
            // still holds entries.
            StudioRoute.FILES -> if (permissions.allFilesAccessEnabled) "${filesList.size} items" else "Access Needed"
            StudioRoute.EXPLORE -> exploreSegment.label
            StudioRoute.BATTERY -> batteryTab.label
            StudioRoute.AUDIO -> if (isAudioTestingMic) "Mic Live" else "Audio Matrix"
            StudioRoute.ICONS -> null
            StudioRoute.WIFI_SHARE -> if (wifiRunning) "LAN Online" else "Idle"
            StudioRoute.SETTINGS -> null
        }

        // Follows the same route cases as the label. For ZENVOLIX, SUCCESS covers both streaming
        // and a registered socket, and WARNING applies only when neither holds and the user is
        // signed out.
        val topStatusTone = when (currentRoute) {
            StudioRoute.HOST -> StatusTone.ACCENT
            StudioRoute.ZENVOLIX -> when {
                sessionState is HostSessionState.Streaming || socketState is SocketConnectionState.Registered -> StatusTone.SUCCESS
                !authState.isSignedIn -> StatusTone.WARNING
                else -> StatusTone.ACCENT
            }
            // SUCCESS needs both allGranted and all-files access. allGranted true with all-files
            // access off still shows WARNING.
            StudioRoute.ACCESS -> if (permissions.allGranted && permissions.allFilesAccessEnabled) StatusTone.SUCCESS else StatusTone.WARNING
            StudioRoute.SHELL -> if (adbStatus.state == AdbConnectionState.CONNECTED) StatusTone.SUCCESS else StatusTone.ACCENT
            StudioRoute.FILES -> StatusTone.ACCENT
            StudioRoute.EXPLORE -> StatusTone.ACCENT
            StudioRoute.BATTERY -> StatusTone.ACCENT
            StudioRoute.AUDIO -> StatusTone.ACCENT
            StudioRoute.ICONS -> StatusTone.ACCENT
            StudioRoute.WIFI_SHARE -> if (wifiRunning) StatusTone.SUCCESS else StatusTone.NEUTRAL
            StudioRoute.SETTINGS -> StatusTone.ACCENT
        }

        // Build Action Dock Items dynamically
        val actionItems = when (currentRoute) {
            StudioRoute.HOST -> {
                // Search always comes first, and tapping it opens the spotlight sheet.
                val modulesList = mutableListOf<DockActionItem>()
                modulesList.add(
                    DockActionItem(
                        id = "spotlight",
                        label = "Search",
                        icon = Lucide.Search,
                        onClick = { showSpotlightSheet = true }
                    )
                )
                // Dock order is Search, then at most two enabled modules in this fixed priority,
                // then Access, giving 2 to 4 items. Example: with FILES off and SHELL and EXPLORE
                // on, the dock is Search, Shell, Explore, Access, and ZENVOLIX is skipped even if
                // enabled.
                listOf(StudioRoute.FILES, StudioRoute.SHELL, StudioRoute.ZENVOLIX, StudioRoute.EXPLORE)
                    .filter { it.moduleId in enabledModules }
                    .take(2)
                    .forEach { route ->
                        modulesList.add(
                            DockActionItem(
                                id = route.route,
                                label = route.label,
                                icon = route.icon,
                                onClick = { navigateTo(route) }
                            )
                        )
                    }
                // Access is always last, so the HOST dock never has fewer than two items.
                modulesList.add(
                    DockActionItem(
                        id = "access",
                        label = "Access",
                        icon = Lucide.ShieldCheck,
                        onClick = { navigateTo(StudioRoute.ACCESS) }
                    )
                )
                modulesList
            }
            // Back sets the route directly instead of calling navigateTo, so the stored return
            // target is left as it was.
            StudioRoute.SETTINGS -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem("back", "Back", Lucide.ArrowLeft, onClick = { currentRoute = previousRoute }),
                DockActionItem("access", "Access", Lucide.ShieldCheck, onClick = { navigateTo(StudioRoute.ACCESS) })
            )
            // Self-Grant is shown as primary only while ADB is connected. The lambda captures this
            // composition's adbStatus, and the list is rebuilt on each recomposition, so the
            // action matches what the dock shows.
            StudioRoute.ACCESS -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem(
                    id = "adb_grant",
                    label = "Self-Grant",
                    icon = Lucide.ShieldCheck,
                    isPrimary = adbStatus.state == AdbConnectionState.CONNECTED,
                    onClick = { selfGrantAction(shellViewModel, mainViewModel, navigateTo, adbStatus) }
                ),
                DockActionItem(
                    id = "terminal",
                    label = "Terminal",
                    icon = Lucide.Terminal,
                    onClick = {
                        mainViewModel.setModuleEnabled("shell", true)
                        navigateTo(StudioRoute.SHELL)
                    }
                )
            )
            // Connecting counts as online. While the socket is still connecting, the toggle
            // already reads Go Offline and is marked active.
            StudioRoute.ZENVOLIX -> {
                val isHostOnline = socketState is SocketConnectionState.Registered || socketState is SocketConnectionState.Connecting
                listOf(
                    DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                    if (sessionState is HostSessionState.Streaming) {
                        DockActionItem(
                            id = "stop",
                            label = "Stop",
                            icon = Lucide.Square,
                            isPrimary = true,
                            onClick = { mainViewModel.stopActiveSession() }
                        )
                    } else if (!authState.isSignedIn) {
                        DockActionItem(
                            id = "signin",
                            label = "Sign In",
                            icon = Lucide.Cast,
                            isPrimary = true,
                            onClick = { showAuthSheet = true }
                        )
                    } else {
                        DockActionItem(
                            id = "host",
                            label = if (isHostOnline) "Go Offline" else "Go Online",
                            icon = Lucide.Cast,
                            isActive = isHostOnline,
                            onClick = { setHostOnline(mainViewModel, isHostOnline) }
                        )
                    },
                    DockActionItem("access", "Access", Lucide.ShieldCheck, onClick = { navigateTo(StudioRoute.ACCESS) })
                )
            }
            // Three docks depending on the ADB state. CONNECTED is checked before isPaired, so a
            // connected device always gets Grant Self and Disconnect, whatever isPaired says.
            StudioRoute.SHELL -> {
                if (adbStatus.state == AdbConnectionState.CONNECTED) {
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem(
                            id = "grant",
                            label = "Grant Self",
                            icon = Lucide.ShieldCheck,
                            isPrimary = true,
                            onClick = { shellViewModel.grantSelfPrivileges() }
                        ),
                        DockActionItem(
                            id = "disconnect",
                            label = "Disconnect",
                            icon = Lucide.Unplug,
                            onClick = { shellViewModel.disconnect() }
                        ),
                        DockActionItem(
                            id = "clear",
                            label = "Clear",
                            icon = Lucide.Trash2,
                            onClick = { shellViewModel.clearTerminal() }
                        )
                    )
                } else if (adbStatus.isPaired) {
                    // Paired but not connected: Connect tries the automatic connection, and
                    // Debugging opens the system wireless debugging screen so the user can switch
                    // it on.
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem(
                            id = "connect",
                            label = "Connect",
                            icon = Lucide.Plug,
                            isPrimary = true,
                            onClick = { shellViewModel.connectAuto() }
                        ),
                        DockActionItem(
                            id = "debugging",
                            label = "Debugging",
                            icon = Lucide.Settings,
                            onClick = { context.startActivity(PermissionMonitor.createWirelessDebuggingIntent()) }
                        ),
                        DockActionItem(
                            id = "clear",
                            label = "Clear",
                            icon = Lucide.Trash2,
                            onClick = { shellViewModel.clearTerminal() }
                        )
                    )
                } else {
                    // Not paired: Notify Pair starts pairing through a notification, and Pair Code
                    // opens ShellScreen's sheet for entering a code by hand.
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem(
                            id = "one_tap_pair",
                            label = "Notify Pair",
                            icon = Lucide.Bell,
                            isPrimary = true,
                            onClick = {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                                    androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                    // On API 33 and above, the runtime permission is requested
                                    // first. notifPermLauncher's callback then starts pairing if
                                    // it can.
                                    notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                } else if (!PermissionMonitor.isNotificationsEnabled(context)) {
                                    // Reached below API 33, or with the permission granted while
                                    // notifications are off. The user is sent to notification
                                    // settings, and pairing does not start on this tap.
                                    context.startActivity(PermissionMonitor.createNotificationSettingsIntent(context))
                                } else {
                                    // The pairing service starts before the wireless debugging
                                    // screen opens, the same order as in the launcher callback.
                                    AdbPairingService.start(context)
                                    context.startActivity(PermissionMonitor.createWirelessDebuggingIntent())
                                }
                            }
                        ),
                        DockActionItem(
                            id = "pair_code",
                            label = "Pair Code",
                            icon = Lucide.Key,
                            onClick = { showShellPairSheet = true }
                        ),
                        DockActionItem(
                            id = "clear",
                            label = "Clear",
                            icon = Lucide.Trash2,
                            onClick = { shellViewModel.clearTerminal() }
                        )
                    )
                }
            }
            // All Icons is always drawn as active. Tapping it sets the category to "All" and
            // clears the search query.
            StudioRoute.ICONS -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem(
                    id = "all",
                    label = "All Icons",
                    icon = Lucide.Sparkles,
                    isActive = true,
                    onClick = {
                        toolsViewModel.setIconCategory("All")
                        toolsViewModel.setIconQuery("")
                    }
                )
            )
            StudioRoute.FILES -> {
                // The normal Files dock appears only with all-files access. New shows a spinner
                // while files load, and its label flips to Close while the FAB menu is open.
                if (permissions.allFilesAccessEnabled) {
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem("sort", "Sort", Lucide.ArrowDownUp, onClick = { showFilesSortSheet = true }),
                        DockActionItem("starred", "Starred", Lucide.Star, onClick = { showFilesBookmarksSheet = true }),
                        DockActionItem(
                            id = "new_fab",
                            label = if (showFilesFabMenu) "Close" else "New",
                            icon = Lucide.Plus,
                            isPrimary = true,
                            isLoading = filesLoading,
                            onClick = { showFilesFabMenu = !showFilesFabMenu }
                        )
                    )
                } else {
                    // Allow Files arms watchPermissionAndReturn for STORAGE before opening the
                    // system all-files access screen. onResume cancels that watch once the user is
                    // back.
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem(
                            id = "grant_files",
                            label = "Allow Files",
                            icon = Lucide.Folder,
                            isPrimary = true,
                            onClick = { 
                                mainViewModel.watchPermissionAndReturn(PermissionType.STORAGE)
                                context.startActivity(PermissionMonitor.createAllFilesAccessIntent(context)) 
                            }
                        ),
                        DockActionItem("access", "Access", Lucide.ShieldCheck, onClick = { navigateTo(StudioRoute.ACCESS) })
                    )
                }
            }
            // One item per segment, with the current segment marked active. That segment's label
            // is also the Explore status text.
            StudioRoute.EXPLORE -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem(
                    id = "apps",
                    label = "Apps",
                    icon = Lucide.Layers,
                    isActive = exploreSegment == ExploreSegment.APPS,
                    onClick = { exploreViewModel.setSegment(ExploreSegment.APPS) }
                ),
                DockActionItem(
                    id = "system",
                    label = "System",
                    icon = Lucide.Settings,
                    isActive = exploreSegment == ExploreSegment.SYSTEM,
                    onClick = { exploreViewModel.setSegment(ExploreSegment.SYSTEM) }
                ),
                DockActionItem(
                    id = "activities",
                    label = "Activities",
                    icon = Lucide.Compass,
                    isActive = exploreSegment == ExploreSegment.ACTIVITIES,
                    onClick = { exploreViewModel.setSegment(ExploreSegment.ACTIVITIES) }
                )
            )
            // One item per battery tab, with the selected tab marked active. Its label is also the
            // Battery status text.
            StudioRoute.BATTERY -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem(
                    id = "live",
                    label = "Live",
                    icon = Lucide.Zap,
                    isActive = batteryTab == BatteryTab.LIVE,
                    onClick = { batteryViewModel.selectTab(BatteryTab.LIVE) }
                ),
                DockActionItem(
                    id = "health",
                    label = "Health",
                    icon = Lucide.Activity,
                    isActive = batteryTab == BatteryTab.HEALTH,
                    onClick = { batteryViewModel.selectTab(BatteryTab.HEALTH) }
                ),
                DockActionItem(
                    id = "history",
                    label = "History",
                    icon = Lucide.Clock,
                    isActive = batteryTab == BatteryTab.HISTORY,
                    onClick = { batteryViewModel.selectTab(BatteryTab.HISTORY) }
                )
            )
            // Test Mic toggles at once when the record permission is held. Otherwise it asks for
            // RECORD_AUDIO, and micPermLauncher toggles the test only on a grant.
            StudioRoute.AUDIO -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem("profiles", "Profiles", Lucide.SlidersHorizontal, onClick = { showAudioProfilesSheet = true }),
                DockActionItem(
                    id = "mic_test",
                    label = if (isAudioTestingMic) "Stop Mic" else "Test Mic",
                    icon = Lucide.Mic,
                    isActive = isAudioTestingMic,
                    onClick = {
                        if (audioViewModel.hasRecordPermission()) {
                            audioViewModel.toggleMicTest()
                        } else {
                            micPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                        }
                    }
                ),
                DockActionItem("reset", "Reset", Lucide.Sparkles, onClick = { audioViewModel.resetToDefault() })
            )
            // The toggle's label, icon and primary flag follow wifiRunning and it shows a spinner
            // while wifiToggling. New PIN first turns on the PIN requirement and then randomizes
            // it, so the fresh PIN is required from then on.
            StudioRoute.WIFI_SHARE -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem(
                    id = "toggle_wifi",
                    label = if (wifiRunning) "Stop" else "Start",
                    icon = if (wifiRunning) Lucide.Square else Lucide.Wifi,
                    isPrimary = !wifiRunning,
                    isActive = wifiRunning,
                    isLoading = wifiToggling,
                    onClick = { toolsViewModel.toggleWifiServer() }
                ),
                DockActionItem("copy_url", "Copy URL", Lucide.Copy, onClick = { copyWifiUrl(clipboard, context, wifiActiveUrl) }),
                DockActionItem(
                    id = "rand_pin",
                    label = "New PIN",
                    icon = Lucide.Shuffle,
                    onClick = {
                        toolsViewModel.setRequirePin(true)
                        toolsViewModel.randomizePin()
                        android.widget.Toast.makeText(context, "Generated new 4-digit PIN", android.widget.Toast.LENGTH_SHORT).show()
                    }
                )
            )
        }

        // ICONS counts as having a top action whatever its hasSettingsButton is, because
        // StudioTopBarActions draws a reload button for it.
        val hasExtraTopAction = currentRoute.hasSettingsButton || currentRoute == StudioRoute.ICONS

        // The background's content lambda has a BoxScope receiver, which StudioAppRootContent
        // extends to align the dock, FAB menu and selection bar. It takes the State holders
        // themselves, so a flag it writes (a sheet opened from the top bar) is the one read here.
        StudioAmbientBackground {
            // navigateTo and openSettings are the same remembered lambdas the dock uses, so every
            // entry point follows the same return-target and FAB-menu rules.
            StudioAppRootContent(
                filesViewModel = filesViewModel,
                dockActions = actionItems,
                mainViewModel = mainViewModel,
                topStatusLabel = topStatusLabel,
                topStatusTone = topStatusTone,
                hasTopExtra = hasExtraTopAction,
                currentRoute = currentRouteState,
                themeMode = themeMode,
                previousRoute = previousRouteState,
                exploreViewModel = exploreViewModel,
                batteryViewModel = batteryViewModel,
                tokens = tokens,
                audioViewModel = audioViewModel,
                toolsViewModel = toolsViewModel,
                accessRefreshing = accessRefreshingState,
                permissions = permissionsState,
                filesLoading = filesLoadingState,
                exploreLoading = exploreLoading,
                batteryLive = batteryLive,
                showBatteryAlarmSheet = showBatteryAlarmSheetState,
                audioRefreshing = audioRefreshing,
                iconsLoading = iconsLoading,
                openSettings = openSettings,
                navigateTo = navigateTo,
                shellViewModel = shellViewModel,
                showAuthSheet = showAuthSheetState,
                showShellPairSheet = showShellPairSheetState,
                showFilesSortSheet = showFilesSortSheetState,
                showFilesBookmarksSheet = showFilesBookmarksSheetState,
                showFilesCreateFolder = showFilesCreateFolderState,
                showFilesCreateFormat = showFilesCreateFormatState,
                triggerBatchRename = triggerBatchRenameState,
                triggerDeleteSelected = triggerDeleteSelectedState,
                showAudioProfilesSheet = showAudioProfilesSheetState,
                settingsTab = settingsTabState,
                forceOnboarding = forceOnboardingState,
                showFilesFabMenu = showFilesFabMenuState,
                clipboardFiles = clipboardFiles,
                filesList = filesListState,
                selectedFiles = selectedFiles,
                showModuleSwitcher = showModuleSwitcherState,
            )
        }

        if (showModuleSwitcher) {
            // Picking a route goes through navigateTo, and Manage Modules opens Settings on its
            // MODULES tab with the usual return-target handling.
            ModuleSwitcherSheet(
                currentRoute = currentRoute,
                enabledModules = enabledModules,
                onSelectRoute = navigateTo,
                onManageModules = { openSettings(SettingsTab.MODULES) },
                onDismiss = { showModuleSwitcher = false }
            )
        }

        if (showSpotlightSheet) {
            // The explore index backs the app and activity search. The shell, launch and activity
            // callbacks given here go straight to the view models and do not change route
            // themselves.
            SpotlightCommandSheet(
                exploreIndex = exploreIndex,
                enabledModules = enabledModules,
                onNavigate = navigateTo,
                onRunShellCommand = { cmd -> shellViewModel.runCommand(cmd) },
                onLaunchApp = { pkg -> exploreViewModel.launchApp(pkg) },
                onLaunchActivity = { pkg, cls -> exploreViewModel.launchViaAdb(pkg, cls) },
                onDismiss = { showSpotlightSheet = false }
            )
        }

        if (showAuthSheet) {
            // Closing the sheet only clears the flag; any sign-in result reaches the UI through
            // mainViewModel.authState.
            AuthBottomSheet(
                viewModel = mainViewModel,
                onDismiss = { showAuthSheet = false }
            )
        }
    } else {
        // Onboarding gets the battery and audio view models as well as the main one. Its sign-in
        // button opens the same auth sheet through showAuthSheet.
        OnboardingScreen(
            mainViewModel = mainViewModel,
            batteryViewModel = batteryViewModel,
            audioViewModel = audioViewModel,
            onSignIn = { showAuthSheet = true },
            // A forced run was opened from Settings; it ends on Home, as a first run does.
            onOpenHome = {
                forceOnboarding = false
                currentRoute = StudioRoute.HOST
            }
        )

        // Drawn in this branch too, so onboarding's sign-in can show the sheet while the studio
        // shell is not composed.
        if (showAuthSheet) {
            AuthBottomSheet(
                viewModel = mainViewModel,
                onDismiss = { showAuthSheet = false }
            )
        }
    }
}

/**
 * Three outcomes from the ADB snapshot. Connected opens Shell and grants at once. Paired enables
 * the shell module, opens Shell and auto-connects. Otherwise it enables and opens Shell so the
 * user can pair.
 */
private fun selfGrantAction(
    shellViewModel: ShellViewModel,
    mainViewModel: MainViewModel,
    navigateTo: (StudioRoute) -> Unit,
    adbStatus: AdbStatusSnapshot
) {
    if (adbStatus.state == AdbConnectionState.CONNECTED) {
        navigateTo(StudioRoute.SHELL)
        shellViewModel.grantSelfPrivileges()
    } else {
        if (adbStatus.isPaired) {
            mainViewModel.setModuleEnabled("shell", true)
            navigateTo(StudioRoute.SHELL)
            shellViewModel.connectAuto()
        } else {
            mainViewModel.setModuleEnabled("shell", true)
            navigateTo(StudioRoute.SHELL)
        }
    }
}

/**
 * Requests the opposite of the state the button shows. Online, which includes Connecting, is
 * passed as false, and offline as true.
 */
private fun setHostOnline(mainViewModel: MainViewModel, isCurrentlyOnline: Boolean) {
    mainViewModel.toggleRemotePresenceService(!isCurrentlyOnline)
}

/**
 * A null or blank URL leaves the clipboard untouched and only shows the "No active Server URL"
 * toast.
 */
private fun copyWifiUrl(
    clipboard: ClipboardManager,
    context: Context,
    wifiActiveUrl: String?
) {
    if (wifiActiveUrl != null && wifiActiveUrl.isNotBlank()) {
        clipboard.setText(AnnotatedString(wifiActiveUrl))
        Toast.makeText(context, "Copied Server URL to clipboard", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "No active Server URL", Toast.LENGTH_SHORT).show()
    }
}

// Readers and writers for the state held by StudioAppRoot.
private fun readOnboardingCompleted(onboardingCompletedDelegate: State<Boolean>): Boolean {
        return onboardingCompletedDelegate.value
    }

/**
 * Each reader returns its holder's current value. Called during composition, the read subscribes
 * the calling scope just as a direct .value read would.
 */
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
 * The index can be null, so callers must handle a missing index.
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

/**
 * Returns the folder path held by the holder passed in.
 */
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
 * Null or blank means no server URL is active; onCopyWifiUrl checks for both cases.
 */
private fun readWifiActiveUrl(wifiActiveUrlDelegate: State<String?>): String? {
        return wifiActiveUrlDelegate.value
    }

private fun readIconsLoading(iconsLoadingDelegate: State<Boolean>): Boolean {
        return iconsLoadingDelegate.value
    }

/**
 * True means onboarding is shown in place of the studio shell, whether or not it was completed.
 */
private fun readForceOnboarding(forceOnboardingDelegate: MutableState<Boolean>): Boolean {
        return forceOnboardingDelegate.value
    }

/**
 * Writing true swaps StudioAppRoot to OnboardingScreen on its next composition.
 */
private fun writeForceOnboarding(forceOnboardingDelegate: MutableState<Boolean>, value: Boolean) {
        forceOnboardingDelegate.value = value
    }

private fun readAccessRefreshing(accessRefreshingDelegate: MutableState<Boolean>): Boolean {
        return accessRefreshingDelegate.value
    }

/**
 * Setting true shows the Access spinner; StudioAppRoot's 550 ms effect clears it again.
 */
private fun writeAccessRefreshing(accessRefreshingDelegate: MutableState<Boolean>, value: Boolean) {
        accessRefreshingDelegate.value = value
    }

private fun readCurrentRoute(currentRouteDelegate: MutableState<StudioRoute>): StudioRoute {
        return currentRouteDelegate.value
    }

/**
 * Writes the route directly, bypassing navigateTo. previousRoute and the FAB menu are left
 * untouched.
 */
private fun writeCurrentRoute(currentRouteDelegate: MutableState<StudioRoute>, route: StudioRoute) {
        currentRouteDelegate.value = route
    }

/**
 * Typed for a nullable route, so callers must handle null.
 */
private fun readPreviousRoute(previousRouteDelegate: MutableState<StudioRoute?>): StudioRoute? {
        return previousRouteDelegate.value
    }

private fun writePreviousRoute(previousRouteDelegate: MutableState<StudioRoute?>, route: StudioRoute?) {
        previousRouteDelegate.value = route
    }

private fun readSettingsTab(settingsTabDelegate: MutableState<SettingsTab>): SettingsTab {
        return settingsTabDelegate.value
    }

/**
 * Changes only the stored tab and not the route, unlike openSettings.
 */
private fun writeSettingsTab(settingsTabDelegate: MutableState<SettingsTab>, tab: SettingsTab) {
        settingsTabDelegate.value = tab
    }

private fun readShowModuleSwitcher(showModuleSwitcherDelegate: MutableState<Boolean>): Boolean {
        return showModuleSwitcherDelegate.value
    }

/**
 * True shows ModuleSwitcherSheet in the studio branch.
 */
private fun writeShowModuleSwitcher(showModuleSwitcherDelegate: MutableState<Boolean>, value: Boolean) {
        showModuleSwitcherDelegate.value = value
    }

private fun readShowSpotlightSheet(showSpotlightSheetDelegate: MutableState<Boolean>): Boolean {
        return showSpotlightSheetDelegate.value
    }

/**
 * Works on any Boolean holder. StudioAppRoot's own spotlight flag is a delegated var with no named
 * holder.
 */
private fun writeShowSpotlightSheet(showSpotlightSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showSpotlightSheetDelegate.value = value
    }

private fun readShowAuthSheet(showAuthSheetDelegate: MutableState<Boolean>): Boolean {
        return showAuthSheetDelegate.value
    }

/**
 * Either branch of StudioAppRoot draws AuthBottomSheet while this is true.
 */
private fun writeShowAuthSheet(showAuthSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showAuthSheetDelegate.value = value
    }

private fun readShowFilesFabMenu(showFilesFabMenuDelegate: MutableState<Boolean>): Boolean {
        return showFilesFabMenuDelegate.value
    }

/**
 * navigateTo, openSettings and the back handler also clear this flag.
 */
private fun writeShowFilesFabMenu(showFilesFabMenuDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesFabMenuDelegate.value = value
    }

private fun readShowFilesSortSheet(showFilesSortSheetDelegate: MutableState<Boolean>): Boolean {
        return showFilesSortSheetDelegate.value
    }

private fun writeShowFilesSortSheet(showFilesSortSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesSortSheetDelegate.value = value
    }

/**
 * Takes the holder FilesScreen reads for its bookmarks sheet.
 */
private fun readShowFilesBookmarksSheet(showFilesBookmarksSheetDelegate: MutableState<Boolean>): Boolean {
        return showFilesBookmarksSheetDelegate.value
    }

private fun writeShowFilesBookmarksSheet(showFilesBookmarksSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesBookmarksSheetDelegate.value = value
    }

private fun readShowFilesCreateFolder(showFilesCreateFolderDelegate: MutableState<Boolean>): Boolean {
        return showFilesCreateFolderDelegate.value
    }

/**
 * The create-folder dialog in FilesScreen follows this flag.
 */
private fun writeShowFilesCreateFolder(showFilesCreateFolderDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesCreateFolderDelegate.value = value
    }

private fun readShowFilesCreateFormat(showFilesCreateFormatDelegate: MutableState<Boolean>): Boolean {
        return showFilesCreateFormatDelegate.value
    }

/**
 * FilesScreen's create-format sheet follows this flag.
 */
private fun writeShowFilesCreateFormat(showFilesCreateFormatDelegate: MutableState<Boolean>, value: Boolean) {
        showFilesCreateFormatDelegate.value = value
    }

private fun readTriggerBatchRename(triggerBatchRenameDelegate: MutableState<Boolean>): Boolean {
        return triggerBatchRenameDelegate.value
    }

/**
 * Setting true asks FilesScreen to run batch rename once; onTriggerConsumed sets it back to false.
 */
private fun writeTriggerBatchRename(triggerBatchRenameDelegate: MutableState<Boolean>, value: Boolean) {
        triggerBatchRenameDelegate.value = value
    }

private fun readTriggerDeleteSelected(triggerDeleteSelectedDelegate: MutableState<Boolean>): Boolean {
        return triggerDeleteSelectedDelegate.value
    }

/**
 * Setting true asks FilesScreen to delete the selection once; onDeleteSelectedConsumed sets it
 * back to false.
 */
private fun writeTriggerDeleteSelected(triggerDeleteSelectedDelegate: MutableState<Boolean>, value: Boolean) {
        triggerDeleteSelectedDelegate.value = value
    }

private fun readShowBatteryAlarmSheet(showBatteryAlarmSheetDelegate: MutableState<Boolean>): Boolean {
        return showBatteryAlarmSheetDelegate.value
    }

/**
 * BatteryScreen shows its alarm sheet while this is true.
 */
private fun writeShowBatteryAlarmSheet(showBatteryAlarmSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showBatteryAlarmSheetDelegate.value = value
    }

private fun readShowAudioProfilesSheet(showAudioProfilesSheetDelegate: MutableState<Boolean>): Boolean {
        return showAudioProfilesSheetDelegate.value
    }

/**
 * AudioScreen shows its profiles sheet while this is true.
 */
private fun writeShowAudioProfilesSheet(showAudioProfilesSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showAudioProfilesSheetDelegate.value = value
    }

private fun readShowShellPairSheet(showShellPairSheetDelegate: MutableState<Boolean>): Boolean {
        return showShellPairSheetDelegate.value
    }

/**
 * ShellScreen shows its pairing sheet while this is true.
 */
private fun writeShowShellPairSheet(showShellPairSheetDelegate: MutableState<Boolean>, value: Boolean) {
        showShellPairSheetDelegate.value = value
    }

/**
 * Same inversion as setHostOnline: the value passed is the opposite of the current online state.
 */
private fun onToggleHostOnline(mainViewModel: MainViewModel, isHostOnline: Boolean) {
    mainViewModel.toggleRemotePresenceService(!isHostOnline)
}

// With ADB connected the shell grants itself privileges; otherwise the shell module is enabled and opened.
private fun onGrantShellPrivileges(shellViewModel: ShellViewModel, mainViewModel: MainViewModel, navigateTo: (StudioRoute) -> Unit, adbStatusDelegate: State<AdbStatusSnapshot>) {
    // The holder is read at call time, so the decision uses the ADB state at the moment of the
    // tap. Unlike selfGrantAction, the connected path does not navigate, and the not-connected
    // path never auto-connects.
    if (readAdbStatus(adbStatusDelegate).state == AdbConnectionState.CONNECTED) {
        shellViewModel.grantSelfPrivileges()
    } else {
        mainViewModel.setModuleEnabled("shell", true)
        navigateTo(StudioRoute.SHELL)
    }
}

/**
 * Reads the URL from the holder when called. A null or blank URL shows "Start server first" and
 * leaves the clipboard unchanged.
 */
private fun onCopyWifiUrl(clipboard: ClipboardManager, context: Context, wifiActiveUrlDelegate: State<String?>) {
        val url = readWifiActiveUrl(wifiActiveUrlDelegate)
        if (!url.isNullOrBlank()) {
            clipboard.setText(AnnotatedString(url))
            Toast.makeText(context, "URL copied", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Start server first", Toast.LENGTH_SHORT).show()
        }
    }

// Action row of the studio app root: one icon button for the current route,
// followed by a settings button when the route has one.
@Composable
internal fun StudioTopBarActions(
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
    // Route, loading and permission values are read from their holders inside this composable, so
    // changes to them recompose the bar where they are used.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (currentRoute.value) {
            StudioRoute.FILES -> {
                // Only shown once all-files access is granted.
                if (permissions.value.allFilesAccessEnabled) {
                    // Keyed on the view model, the lambda stays the same object across
                    // recompositions. It reloads the folder with showSpinner set.
                    val refreshFiles = remember(filesViewModel) {
                        { filesViewModel.loadDirectory(showSpinner = true) }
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
                // Example: chargeAlarmPercent 80 tints the bell, while 40 leaves it plain unless
                // the high-temperature alert is enabled.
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
                // Passes true to loadIconsIfNeeded, while the spinner follows iconsLoading.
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
                            // The spinner is the same flag AccessHubScreen uses. It runs for a
                            // fixed 550 ms set by StudioAppRoot, not for the length of the read.
                            accessRefreshing.value = true
                            mainViewModel.refreshPermissions()
                        }
                    },
                    loading = accessRefreshing.value,
                )
            }

            else -> Unit
        }

        // The remembered lambda reads currentRoute.value when tapped, so the Settings tab it opens
        // matches the route at the time of the tap.
        if (currentRoute.value.hasSettingsButton) {
            StudioIconButton(
                icon = Lucide.Settings,
                contentDescription = "Settings",
                onClick = remember { { openSettings(currentRoute.value.defaultSettingsTab()) } },
            )
        }
    }
}

// Content of the animated route host inside StudioAppRoot: draws the screen for each route.
@Composable
internal fun AnimatedContentScope.StudioRouteContent(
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
    // Switches on the route argument, not on the currentRoute holder. Every route is listed, so
    // adding a StudioRoute needs a case here before it compiles.
    when (route) {
        // The dashboard navigates through onNavigate, so its links follow the same return-target
        // rules as the dock.
        StudioRoute.HOST -> HomeDashboardScreen(mainViewModel, onNavigate)
        StudioRoute.ICONS -> IconStudioScreen(toolsViewModel)
        // initialTab comes from settingsTab as set by openSettings. The setup wizard sets
        // forceOnboarding, which makes StudioAppRoot swap to OnboardingScreen.
        StudioRoute.SETTINGS -> SettingsScreen(
            viewModel = mainViewModel,
            batteryViewModel = batteryViewModel,
            initialTab = settingsTab.value,
            onNavigateToPrivilege = { onNavigate(StudioRoute.ACCESS) },
            onTrustedDevices = { showAuthSheet.value = true },
            onOpenSetupWizard = { forceOnboarding.value = true },
            onGrantBatteryPermission = { shellViewModel.grantSelfPrivileges() },
        )
        // Sign-in opens the same auth sheet as Settings' Trusted devices, through the shared
        // showAuthSheet flag.
        StudioRoute.ZENVOLIX -> ZenvolixScreen(
            viewModel = mainViewModel,
            onSignIn = { showAuthSheet.value = true },
            onNavigateToPrivilege = { onNavigate(StudioRoute.ACCESS) },
        )
        // refreshPermissionsAndFlag sets accessRefreshing; StudioAppRoot's 550 ms effect clears it.
        StudioRoute.ACCESS -> AccessHubScreen(
            viewModel = mainViewModel,
            onGrantSelfAdb = { shellViewModel.grantSelfPrivileges() },
            onOpenTerminal = {
                mainViewModel.setModuleEnabled("shell", true)
                onNavigate(StudioRoute.SHELL)
            },
            isRefreshing = accessRefreshing.value,
            onRefresh = { refreshPermissionsAndFlag(mainViewModel, accessRefreshing) },
        )
        // The pairing sheet's visibility lives in StudioAppRoot, so the dock's Pair Code item can
        // open it from outside the screen.
        StudioRoute.SHELL -> ShellScreen(
            viewModel = shellViewModel,
            showPairSheet = showShellPairSheet.value,
            onDismissPairSheet = { showShellPairSheet.value = false },
        )
        // Each sheet and trigger is passed as a plain value with a callback that clears the
        // holder, so FilesScreen never writes root state directly.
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
        // The alarm sheet is opened from the top bar bell and closed here through the shared
        // holder.
        StudioRoute.BATTERY -> BatteryScreen(
            viewModel = batteryViewModel,
            showAlarmSheet = showBatteryAlarmSheet.value,
            onDismissAlarmSheet = { showBatteryAlarmSheet.value = false },
        )
        // Going to the terminal enables the shell module first, so SHELL is a valid route for the
        // enabledModules redirect check.
        StudioRoute.AUDIO -> AudioScreen(
            viewModel = audioViewModel,
            showProfilesSheet = showAudioProfilesSheet.value,
            onDismissProfilesSheet = { showAudioProfilesSheet.value = false },
            onNavigateToTerminal = {
                mainViewModel.setModuleEnabled("shell", true)
                onNavigate(StudioRoute.SHELL)
            },
        )
        // The server's start and stop come from the dock, while this screen reads the same
        // toolsViewModel.
        StudioRoute.WIFI_SHARE -> WifiShareScreen(toolsViewModel)
    }
}
