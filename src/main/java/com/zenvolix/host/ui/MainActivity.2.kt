package com.zenvolix.host.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.battery.BatteryTab
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.features.explore.ExploreSegment
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.ui.design.DockActionItem
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.screens.AuthBottomSheet
import com.zenvolix.host.ui.screens.ModuleSwitcherSheet
import com.zenvolix.host.ui.screens.OnboardingScreen
import com.zenvolix.host.ui.screens.SettingsTab
import com.zenvolix.host.ui.screens.SpotlightCommandSheet
import com.zenvolix.host.ui.screens.StudioRoute
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.ArrowDownUp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Activity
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
    // viewModel() returns instances scoped to the nearest ViewModelStoreOwner. They survive
    // recomposition and are the same objects handed to the screens below.
    val shellViewModel: ShellViewModel = viewModel()
    val filesViewModel: FilesViewModel = viewModel()
    val batteryViewModel: BatteryViewModel = viewModel()
    val audioViewModel: AudioViewModel = viewModel()
    val toolsViewModel: ToolsViewModel = viewModel()

    // States
    val isOnboardingCompleted by mainViewModel.onboardingCompleted.collectAsState()
    val enabledModules by mainViewModel.enabledModules.collectAsState()
    val themeMode by mainViewModel.themeMode.collectAsState()
    val authState by mainViewModel.authState.collectAsState()
    val permissions by mainViewModel.permissions.collectAsState()
    val adbStatus by mainViewModel.adbStatus.collectAsState()
    val sessionState by mainViewModel.sessionState.collectAsState()
    val socketState by mainViewModel.socketState.collectAsState()

    val exploreIndex by exploreViewModel.index.collectAsState()
    val exploreSegment by exploreViewModel.segment.collectAsState()
    val exploreLoading by exploreViewModel.isLoading.collectAsState()

    val batteryTab by batteryViewModel.selectedTab.collectAsState()
    val batteryLive by batteryViewModel.liveState.collectAsState()

    val audioRefreshing by audioViewModel.isRefreshing.collectAsState()
    val isAudioTestingMic by audioViewModel.isTestingMic.collectAsState()

    filesViewModel.currentPath.collectAsState()
    val filesList by filesViewModel.files.collectAsState()
    val selectedFiles by filesViewModel.selectedPaths.collectAsState()
    val clipboardFiles by filesViewModel.clipboardPaths.collectAsState()
    val filesLoading by filesViewModel.isLoading.collectAsState()

    val wifiRunning by toolsViewModel.serverRunning.collectAsState()
    val wifiToggling by toolsViewModel.isWifiToggling.collectAsState()
    val wifiActiveUrl by toolsViewModel.activeUrl.collectAsState()
    val iconsLoading by toolsViewModel.iconsLoading.collectAsState()

    // Local states
    var forceOnboarding by remember { mutableStateOf(false) }
    var accessRefreshing by remember { mutableStateOf(false) }
    // The app starts on HOST, and previousRoute also starts at HOST so Back from Settings has a
    // valid target before any navigation.
    var currentRoute by remember { mutableStateOf(StudioRoute.HOST) }
    var previousRoute by remember { mutableStateOf(StudioRoute.HOST) }
    var settingsTab by remember { mutableStateOf(SettingsTab.GENERAL) }
    
    var showModuleSwitcher by remember { mutableStateOf(false) }
    var showSpotlightSheet by remember { mutableStateOf(false) }
    var showAuthSheet by remember { mutableStateOf(false) }
    var showFilesFabMenu by remember { mutableStateOf(false) }
    
    var showFilesSortSheet by remember { mutableStateOf(false) }
    var showFilesBookmarksSheet by remember { mutableStateOf(false) }
    var showFilesCreateFolder by remember { mutableStateOf(false) }
    var showFilesCreateFormat by remember { mutableStateOf(false) }
    var triggerBatchRename by remember { mutableStateOf(false) }
    var triggerDeleteSelected by remember { mutableStateOf(false) }
    
    var showBatteryAlarmSheet by remember { mutableStateOf(false) }
    var showAudioProfilesSheet by remember { mutableStateOf(false) }
    var showShellPairSheet by remember { mutableStateOf(false) }

    // LocalContext & Local Clipboard
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val tokens = LocalStudioTokens.current

    // RECORD_AUDIO permission launcher for Mic Test.
    val micPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            audioViewModel.toggleMicTest()
        }
    }

    // POST_NOTIFICATIONS launcher for one-tap wireless debugging pairing.
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Start the pairing service & wireless debugging screen once notifications can be shown
        if (granted || com.zenvolix.host.data.PermissionMonitor.isNotificationsEnabled(context)) {
            com.zenvolix.host.core.adb.AdbPairingService.start(context)
            context.startActivity(com.zenvolix.host.data.PermissionMonitor.createWirelessDebuggingIntent())
        }
    }

    // Held in remember so the lambda is built once. It still sees current values because
    // currentRoute, previousRoute and showFilesFabMenu are state-backed delegates that are read
    // when the lambda runs. Leaving Settings does not overwrite previousRoute, so previousRoute is
    // never set to SETTINGS here. Example: from FILES, opening Settings stores FILES; navigating
    // from Settings to SHELL keeps previousRoute as FILES.
    val navigateTo = remember {
        { route: StudioRoute ->
            showFilesFabMenu = false
            if (currentRoute != StudioRoute.SETTINGS) {
                previousRoute = currentRoute
            }
            currentRoute = route
        }
    }

    // Uses the same guard as navigateTo. Opening Settings again on another tab while already in
    // Settings keeps the route that was active before Settings. Back can therefore still return
    // there instead of looping inside Settings.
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
        if (currentRoute.moduleId != null && currentRoute.moduleId !in enabledModules) {
            currentRoute = StudioRoute.HOST
        }
        if (previousRoute.moduleId != null && previousRoute.moduleId !in enabledModules) {
            previousRoute = StudioRoute.HOST
        }
    }

    // Open a file passed in by intent
    LaunchedEffect(pendingOpenUri) {
        // Only uri.path is used, and only when it names an existing file. Any other URI is dropped
        // without navigation.
        pendingOpenUri?.let { uri ->
            val path = uri.path
            if (!path.isNullOrBlank() && java.io.File(path).exists()) {
                // The files module is enabled before navigating, so the FILES route is not treated
                // as a disabled module.
                mainViewModel.setModuleEnabled("files", true)
                navigateTo(StudioRoute.FILES)
                val fileName = java.io.File(path).name
                // Text files the files view model can edit open straight in the editor. Other
                // files open their parent directory, and a file with no parent loads nothing.
                if (filesViewModel.isEditableText(fileName)) {
                    filesViewModel.openTextEditor(path)
                } else {
                    java.io.File(path).parent?.let {
                        filesViewModel.loadDirectory(it)
                    }
                }
            }
            // Called whether or not the file could be opened, so a URI is handled once. The effect
            // only runs again when pendingOpenUri changes.
            onConsumeOpenUri()
        }
    }

    // Access Spinner Reset
    LaunchedEffect(accessRefreshing) {
        // Keeps the access spinner visible for 550 ms after a refresh starts. Setting the flag
        // back to false restarts this effect with false, which does nothing. Setting it true again
        // starts a new 550 ms wait.
        if (accessRefreshing) {
            delay(550)
            accessRefreshing = false
        }
    }

    if (isOnboardingCompleted && !forceOnboarding) {
        // Enabled only while the files menu is open or the route is not HOST. On HOST with the
        // menu closed, back goes to the default system handling. An open menu is closed first;
        // Settings returns to previousRoute; any other route goes straight to HOST.
        BackHandler(enabled = showFilesFabMenu || currentRoute != StudioRoute.HOST) {
            if (showFilesFabMenu) {
                showFilesFabMenu = false
            } else if (currentRoute == StudioRoute.SETTINGS) {
                // Assigning the route directly, not through navigateTo, leaves previousRoute
                // unchanged.
                currentRoute = previousRoute
            } else {
                currentRoute = StudioRoute.HOST
            }
        }

        val topStatusLabel = when (currentRoute) {
            StudioRoute.HOST -> null
            // Same priority as the tone below: streaming beats registered, which beats signed out;
            // otherwise "Standby".
            StudioRoute.ZENVOLIX -> when {
                sessionState is HostSessionState.Streaming -> "Live Stream"
                socketState is SocketConnectionState.Registered -> "Host Ready"
                !authState.isSignedIn -> "Sign In Needed"
                else -> "Standby"
            }
            // Example: 3 granted core permissions without all-files access reads "3/5 Core · Files
            // Needed".
            StudioRoute.ACCESS -> "${permissions.grantedCount}/5 Core · ${if (permissions.allFilesAccessEnabled) "Files OK" else "Files Needed"}"
            // Connected sessions show the reported UID label, or "UID 2000" when none is reported.
            StudioRoute.SHELL -> if (adbStatus.state == AdbConnectionState.CONNECTED) adbStatus.uidLabel ?: "UID 2000" else "ADB Offline"
            StudioRoute.FILES -> if (permissions.allFilesAccessEnabled) "${filesList.size} items" else "Access Needed"
            StudioRoute.EXPLORE -> exploreSegment.label
            StudioRoute.BATTERY -> batteryTab.label
            StudioRoute.AUDIO -> if (isAudioTestingMic) "Mic Live" else "Audio Matrix"
            StudioRoute.ICONS -> null
            StudioRoute.WIFI_SHARE -> if (wifiRunning) "LAN Online" else "Idle"
            StudioRoute.SETTINGS -> null
        }

        // SUCCESS whenever streaming or registered, WARNING only when signed out with neither of
        // those.
        val topStatusTone = when (currentRoute) {
            StudioRoute.HOST -> StatusTone.ACCENT
            StudioRoute.ZENVOLIX -> when {
                sessionState is HostSessionState.Streaming || socketState is SocketConnectionState.Registered -> StatusTone.SUCCESS
                !authState.isSignedIn -> StatusTone.WARNING
                else -> StatusTone.ACCENT
            }
            // SUCCESS needs every core permission and all-files access; anything less is WARNING.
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
            StudioRoute.SETTINGS -> listOf(
                DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                DockActionItem("back", "Back", Lucide.ArrowLeft, onClick = { currentRoute = previousRoute }),
                DockActionItem("access", "Access", Lucide.ShieldCheck, onClick = { navigateTo(StudioRoute.ACCESS) })
            )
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
            StudioRoute.ZENVOLIX -> {
                // Connecting counts as online, so while the socket is still connecting the button
                // reads "Go Offline" and stops hosting.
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
            StudioRoute.SHELL -> {
                // The dock has three shell states. Connected offers grant, disconnect and clear.
                // Paired but not connected offers connect and the wireless debugging screen.
                // Unpaired offers notification pairing or a pairing code.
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
                            onClick = { context.startActivity(com.zenvolix.host.data.PermissionMonitor.createWirelessDebuggingIntent()) }
                        ),
                        DockActionItem(
                            id = "clear",
                            label = "Clear",
                            icon = Lucide.Trash2,
                            onClick = { shellViewModel.clearTerminal() }
                        )
                    )
                } else {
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
                                    notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                } else if (!com.zenvolix.host.data.PermissionMonitor.isNotificationsEnabled(context)) {
                                    context.startActivity(com.zenvolix.host.data.PermissionMonitor.createNotificationSettingsIntent(context))
                                } else {
                                    com.zenvolix.host.core.adb.AdbPairingService.start(context)
                                    context.startActivity(com.zenvolix.host.data.PermissionMonitor.createWirelessDebuggingIntent())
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
                // Without all-files access the Files dock offers only the grant flow and Access,
                // not sort, starred or new.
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
                    listOf(
                        DockActionItem("home", "Home", Lucide.House, onClick = { navigateTo(StudioRoute.HOST) }),
                        DockActionItem(
                            id = "grant_files",
                            label = "Allow Files",
                            icon = Lucide.Folder,
                            isPrimary = true,
                            onClick = { 
                                mainViewModel.watchPermissionAndReturn(PermissionType.STORAGE)
                                context.startActivity(com.zenvolix.host.data.PermissionMonitor.createAllFilesAccessIntent(context)) 
                            }
                        ),
                        DockActionItem("access", "Access", Lucide.ShieldCheck, onClick = { navigateTo(StudioRoute.ACCESS) })
                    )
                }
            }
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
            // Label, icon, primary and active styling all follow wifiRunning. The button shows
            // loading while a start or stop is in progress.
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

        // The top action is shown for routes that declare a settings button, and for ICONS as
        // well.
        val hasExtraTopAction = currentRoute.hasSettingsButton || currentRoute == StudioRoute.ICONS

        // The background's content lambda has a BoxScope receiver, which is passed down so the
        // slider root can be placed inside it.
        com.zenvolix.host.ui.design.StudioAmbientBackground {
            StudioAppContent(
                mainViewModel = mainViewModel,
                currentRoute = currentRoute,
                previousRoute = previousRoute,
                themeMode = themeMode,
                exploreViewModel = exploreViewModel,
                batteryViewModel = batteryViewModel,
                audioViewModel = audioViewModel,
                toolsViewModel = toolsViewModel,
                shellViewModel = shellViewModel,
                filesViewModel = filesViewModel,
                tokens = tokens,
                topStatusLabel = topStatusLabel,
                topStatusTone = topStatusTone,
                showTopSettingsButton = hasExtraTopAction,
                showModuleSwitcher = showModuleSwitcher,
                showAuthSheet = showAuthSheet,
                showFilesFabMenu = showFilesFabMenu,
                showFilesSortSheet = showFilesSortSheet,
                showFilesBookmarksSheet = showFilesBookmarksSheet,
                showFilesCreateFolder = showFilesCreateFolder,
                showFilesCreateFormat = showFilesCreateFormat,
                triggerBatchRename = triggerBatchRename,
                triggerDeleteSelected = triggerDeleteSelected,
                showBatteryAlarmSheet = showBatteryAlarmSheet,
                showAudioProfilesSheet = showAudioProfilesSheet,
                showShellPairSheet = showShellPairSheet,
                isAccessRefreshing = accessRefreshing,
                isFilesLoading = filesLoading,
                isExploreLoading = exploreLoading,
                isBatteryLive = batteryLive,
                isAudioRefreshing = audioRefreshing,
                isIconsLoading = iconsLoading,
                actionItems = actionItems,
                filesList = filesList,
                selectedFiles = selectedFiles,
                clipboardFiles = clipboardFiles,
                settingsTab = settingsTab,
                onNavigate = navigateTo,
                onOpenSettings = openSettings,
                onAuthClick = { showAuthSheet = true },
                onModuleSwitcherOpen = { showModuleSwitcher = true },
                onAuthDismiss = { showAuthSheet = false },
                onModuleSwitcherDismiss = { showModuleSwitcher = false },
                onShellPairSheetChange = { showShellPairSheet = it },
                forceOnboarding = forceOnboarding,
                onForceOnboardingChange = { forceOnboarding = it },
                onFilesFabMenuChange = { showFilesFabMenu = it },
                onFilesSortSheetChange = { showFilesSortSheet = it },
                onFilesBookmarksSheetChange = { showFilesBookmarksSheet = it },
                onFilesCreateFolderChange = { showFilesCreateFolder = it },
                onFilesCreateFormatChange = { showFilesCreateFormat = it },
                onTriggerBatchRenameChange = { triggerBatchRename = it },
                onTriggerDeleteSelectedChange = { triggerDeleteSelected = it },
                onBatteryAlarmSheetChange = { showBatteryAlarmSheet = it },
                onAccessRefreshingChange = { accessRefreshing = it },
                onAudioProfilesSheetChange = { showAudioProfilesSheet = it },
                boxScope = this
            )
        }

        // Sheets are composed after the main content so they draw above it.
        if (showModuleSwitcher) {
            ModuleSwitcherSheet(
                currentRoute = currentRoute,
                enabledModules = enabledModules,
                onNavigate = navigateTo,
                onOpenSettings = { openSettings(SettingsTab.MODULES) },
                onDismiss = { showModuleSwitcher = false }
            )
        }

        if (showSpotlightSheet) {
            SpotlightCommandSheet(
                index = exploreIndex,
                enabledModules = enabledModules,
                onNavigate = navigateTo,
                onRunCommand = { cmd -> shellViewModel.runCommand(cmd) },
                onLaunchApp = { pkg -> exploreViewModel.launchApp(pkg) },
                onLaunchSuggested = { pkg, cls -> exploreViewModel.launchViaAdb(pkg, cls) },
                onDismiss = { showSpotlightSheet = false }
            )
        }

        if (showAuthSheet) {
            AuthBottomSheet(
                mainViewModel = mainViewModel,
                onDismiss = { showAuthSheet = false }
            )
        }
    } else {
        // Shown when onboarding is not completed or is forced from Settings. The auth sheet flag
        // is shared, so sign-in from onboarding uses the same sheet as the main shell.
        OnboardingScreen(
            mainViewModel = mainViewModel,
            batteryViewModel = batteryViewModel,
            audioViewModel = audioViewModel,
            onSignIn = { showAuthSheet = true },
            onOpenHome = { forceOnboarding = false }
        )

        if (showAuthSheet) {
            AuthBottomSheet(
                mainViewModel = mainViewModel,
                onDismiss = { showAuthSheet = false }
            )
        }
    }
}

@Composable
private fun StudioAppContent(
    mainViewModel: MainViewModel,
    currentRoute: StudioRoute,
    previousRoute: StudioRoute,
    themeMode: ThemeMode,
    exploreViewModel: ExploreViewModel,
    batteryViewModel: BatteryViewModel,
    audioViewModel: AudioViewModel,
    toolsViewModel: ToolsViewModel,
    shellViewModel: ShellViewModel,
    filesViewModel: FilesViewModel,
    tokens: StudioTokens,
    topStatusLabel: String? = null,
    topStatusTone: StatusTone = StatusTone.NEUTRAL,
    showTopSettingsButton: Boolean = false,
    showModuleSwitcher: Boolean,
    showAuthSheet: Boolean,
    showFilesFabMenu: Boolean,
    showFilesSortSheet: Boolean,
    showFilesBookmarksSheet: Boolean,
    showFilesCreateFolder: Boolean,
    showFilesCreateFormat: Boolean,
    triggerBatchRename: Boolean,
    triggerDeleteSelected: Boolean,
    showBatteryAlarmSheet: Boolean,
    showAudioProfilesSheet: Boolean,
    showShellPairSheet: Boolean,
    isAccessRefreshing: Boolean,
    isFilesLoading: Boolean,
    isExploreLoading: Boolean,
    isBatteryLive: Boolean,
    isAudioRefreshing: Boolean,
    isIconsLoading: Boolean,
    actionItems: List<DockActionItem>,
    filesList: List<FileEntry>,
    selectedFiles: Set<String>,
    clipboardFiles: Set<String>,
    settingsTab: SettingsTab,
    onNavigate: (StudioRoute) -> Unit,
    onOpenSettings: (SettingsTab) -> Unit,
    onAuthClick: () -> Unit,
    onModuleSwitcherOpen: () -> Unit,
    onAuthDismiss: () -> Unit,
    onModuleSwitcherDismiss: () -> Unit,
    onShellPairSheetChange: (Boolean) -> Unit,
    forceOnboarding: Boolean,
    onForceOnboardingChange: (Boolean) -> Unit,
    onFilesFabMenuChange: (Boolean) -> Unit,
    onFilesSortSheetChange: (Boolean) -> Unit,
    onFilesBookmarksSheetChange: (Boolean) -> Unit,
    onFilesCreateFolderChange: (Boolean) -> Unit,
    onFilesCreateFormatChange: (Boolean) -> Unit,
    onTriggerBatchRenameChange: (Boolean) -> Unit,
    onTriggerDeleteSelectedChange: (Boolean) -> Unit,
    onBatteryAlarmSheetChange: (Boolean) -> Unit,
    onAccessRefreshingChange: (Boolean) -> Unit,
    onAudioProfilesSheetChange: (Boolean) -> Unit,
    boxScope: BoxScope
) {
    // Runs inside the given BoxScope so that StudioDeepSliderRoot, which needs that scope, can be
    // called here.
    boxScope.apply {
        StudioDeepSliderRoot(
            items = actionItems,
            currentRoute = currentRoute.route,
            themeMode = themeMode,
        onThemeChange = { mainViewModel.setThemeMode(it) },
        onNavigate = onNavigate,
        onSettingsClick = { onOpenSettings(SettingsTab.GENERAL) },
        onSettingsToggledOff = {
            onNavigate(if (previousRoute != StudioRoute.SETTINGS) previousRoute else StudioRoute.HOST)
        },
        topStatusLabel = topStatusLabel,
        topStatusTone = topStatusTone,
        showTopSettingsButton = showTopSettingsButton
    ) { activeRoute, selectedAction ->
        val route = StudioRoute.fromRoute(activeRoute) ?: StudioRoute.HOST

        when (route) {
            StudioRoute.HOST -> HostDashboardScreen(
                mainViewModel = mainViewModel,
                tokens = tokens,
                onNavigate = onNavigate,
                onConnect = onAuthClick
            )
            StudioRoute.ICONS -> IconTabContent(
                viewModel = toolsViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                isLoading = isIconsLoading,
                showSortSheet = showFilesSortSheet,
                onShowSortSheetChange = onFilesSortSheetChange
            )
            StudioRoute.SETTINGS -> SettingsScreen(
                mainViewModel = mainViewModel,
                activeTab = settingsTab,
                onTabChange = { onOpenSettings(it) },
                onNavigateTo = onNavigate,
                snackbarHostState = null,
                initialForceOnboarding = forceOnboarding,
                onForceOnboardingChange = onForceOnboardingChange,
                activeAction = selectedAction,
                showModuleSwitcher = showModuleSwitcher,
                onShowModuleSwitcherChange = { if (it) onModuleSwitcherOpen() else onModuleSwitcherDismiss() },
                showAuthSheet = showAuthSheet,
                onShowAuthSheetChange = { if (it) onAuthClick() else onAuthDismiss() },
                showFilesFabMenu = showFilesFabMenu,
                onFilesFabMenuChange = onFilesFabMenuChange,
                showFilesSortSheet = showFilesSortSheet,
                onFilesSortSheetChange = onFilesSortSheetChange,
                showFilesBookmarks = showFilesBookmarksSheet,
                onFilesBookmarksChange = onFilesBookmarksSheetChange,
                showFilesCreateFolder = showFilesCreateFolder,
                onFilesCreateFolderChange = onFilesCreateFolderChange,
                showFilesCreateFormat = showFilesCreateFormat,
                onFilesCreateFormatChange = onFilesCreateFormatChange,
                triggerFilesBatchRename = triggerBatchRename,
                onTriggerFilesBatchRename = onTriggerBatchRenameChange,
                triggerFilesDeleteSelected = triggerDeleteSelected,
                onTriggerFilesDeleteSelected = onTriggerDeleteSelectedChange,
                showBatteryAlarms = showBatteryAlarmSheet,
                onShowBatteryAlarmsChange = onBatteryAlarmSheetChange,
                showAudioProfiles = showAudioProfilesSheet,
                onShowAudioProfilesChange = onAudioProfilesSheetChange,
                existingProfileNames = emptySet(),
                onSaveCurrentProfile = { },
                showShellPairSheet = showShellPairSheet,
                onShowShellPairChange = onShellPairSheetChange,
                onUnpairShell = { }
            )
            StudioRoute.ZENVOLIX -> SocketAwareStreamScreen(
                mainViewModel = mainViewModel,
                tokens = tokens,
                onAuthClick = onAuthClick,
                onNavigate = onNavigate
            )
            StudioRoute.ACCESS -> PermissionsScreen(
                permissions = mainViewModel.permissions.collectAsState().value,
                onRequestPermissions = { mainViewModel.requestPermissions() },
                onWatchAndReturn = { mainViewModel.watchPermissionAndReturn(it) },
                isGraceActive = mainViewModel.isGraceActive,
                isAccessRefreshing = isAccessRefreshing,
                onAccessRefreshChange = onAccessRefreshingChange,
                adbStatus = mainViewModel.adbStatus.collectAsState().value,
                onNavigateTo = onNavigate
            )
            StudioRoute.SHELL -> TerminalScreen(
                viewModel = shellViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                showPairSheet = showShellPairSheet,
                onShowPairSheetChange = onShellPairSheetChange,
                onNavigateTo = onNavigate
            )
            StudioRoute.FILES -> FilesScreen(
                viewModel = filesViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                filteredEntries = filesViewModel.filteredEntries(filesList),
                selectedPaths = selectedFiles,
                clipboardPaths = clipboardFiles,
                lastCopy = filesViewModel.lastCopy.collectAsState().value,
                expandedFileActions = null,
                onExpandedFileActionsChange = { },
                showFabMenu = showFilesFabMenu,
                onFabMenuChange = onFilesFabMenuChange,
                showSortSheet = showFilesSortSheet,
                onSortSheetChange = onFilesSortSheetChange,
                showBookmarks = showFilesBookmarksSheet,
                onBookmarksChange = onFilesBookmarksSheetChange,
                showCreateFolder = showFilesCreateFolder,
                onCreateFolderChange = onFilesCreateFolderChange,
                showCreateFormat = showFilesCreateFormat,
                onCreateFormatChange = onFilesCreateFormatChange,
                triggerBatchRename = triggerBatchRename,
                onTriggerBatchRenameChange = onTriggerBatchRenameChange,
                triggerDeleteSelected = triggerDeleteSelected,
                onTriggerDeleteSelectedChange = onTriggerDeleteSelectedChange,
                onNavigateTo = onNavigate,
                onToggleSelection = { filesViewModel.toggleSelection(it) },
                onClearSelection = { filesViewModel.clearSelection() },
                onSelectAll = { filesViewModel.selectAll(filesList) }
            )
            StudioRoute.EXPLORE -> ExploreScreen(
                viewModel = exploreViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                isRefreshing = isExploreLoading,
                onRefreshAction = { exploreViewModel.refreshCurrentAction() },
                showTableProfilePickerFor = null,
                onPickTableProfile = { },
                onNavigateTo = onNavigate
            )
            StudioRoute.BATTERY -> BatteryScreen(
                viewModel = batteryViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                isBatteryLive = isBatteryLive,
                showAlarmSheet = showBatteryAlarmSheet,
                onShowAlarmSheetChange = onBatteryAlarmSheetChange,
                onNavigateTo = onNavigate
            )
            StudioRoute.AUDIO -> AudioScreen(
                viewModel = audioViewModel,
                tokens = tokens,
                activeAction = selectedAction,
                filteredAudioSettings = audioViewModel.filteredSettings(),
                userAudioProfiles = audioViewModel.profiles.collectAsState().value,
                isRefreshing = isAudioRefreshing,
                showProfilesSheet = showAudioProfilesSheet,
                onShowProfilesChange = onAudioProfilesSheetChange,
                onNavigateTo = onNavigate
            )
            StudioRoute.WIFI_SHARE -> WifiShareScreen(
                viewModel = toolsViewModel,
                tokens = tokens,
                onToggleServer = { toolsViewModel.toggleWifiServer() },
                onAddUserClick = { },
                onEditPin = { },
                onNavigateTo = onNavigate
            )
        }
        }
    }
}

// Extensions
fun StudioRoute.Companion.fromRoute(route: String): StudioRoute? {
    // Returns the first route whose route string matches exactly, or null when none does.
    return StudioRoute.entries.find { it.route == route }
}

/**
 * Connected: opens the shell and runs the self-grant there. Paired but not connected: enables the
 * shell module, opens it and starts an automatic connect. Unpaired: only enables and opens the
 * shell so pairing can start there.
 */
private fun selfGrantAction(
    shellViewModel: ShellViewModel,
    mainViewModel: MainViewModel,
    navigateTo: (StudioRoute) -> Unit,
    adbStatus: com.zenvolix.host.core.adb.AdbStatus
) {
    if (adbStatus.state == com.zenvolix.host.core.adb.AdbConnectionState.CONNECTED) {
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
 * Toggles hosting from the state shown on the button. Connecting counts as online, so a tap while
 * connecting stops hosting.
 */
private fun setHostOnline(mainViewModel: MainViewModel, isCurrentlyOnline: Boolean) {
    if (isCurrentlyOnline) mainViewModel.stopHosting() else mainViewModel.startHosting()
}

/**
 * A null or blank URL leaves the clipboard untouched and shows a toast instead.
 */
private fun copyWifiUrl(
    clipboard: ClipboardManager,
    context: Context,
    wifiActiveUrl: String?
) {
    val url = wifiActiveUrl
    if (url != null && url.isNotBlank()) {
        clipboard.setText(AnnotatedString(url))
        Toast.makeText(context, "Copied Server URL to clipboard", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "No active Server URL", Toast.LENGTH_SHORT).show()
    }
}
