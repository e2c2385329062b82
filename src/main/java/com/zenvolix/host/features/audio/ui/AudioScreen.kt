/*
 * Builds the Compose screen for picking audio output and input devices, switching the routing
 * mode, testing the microphone and managing saved profiles and automation rules. AudioScreen
 * collects the view model's StateFlows and passes most of them down as State holders, so each
 * child reads .value where it draws. Every user action goes back as a call on AudioViewModel, and
 * the screen redraws only when the flows change. Screen-local state (the sheet flag, the device
 * being renamed and its draft name) is remembered in AudioScreen and shared by reference with the
 * children that write it. The sheet and dialogs are drawn after the pull-to-refresh box, so they
 * sit above it.
 */
package com.zenvolix.host.features.audio.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioDeviceCategory
import com.zenvolix.host.features.audio.AudioProfile
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.AutomationTrigger
import com.zenvolix.host.features.audio.ConnectionType
import com.zenvolix.host.features.audio.RoutingMode
import com.zenvolix.host.features.audio.SystemCapabilities
import com.zenvolix.host.ui.design.ButtonVariant
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioButton
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioPanel
import com.zenvolix.host.ui.design.StudioPullToRefreshBox
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioSegmentedControl
import com.zenvolix.host.ui.design.StudioSegmentedPill
import com.zenvolix.host.ui.design.StudioSpacer
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioText
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.design.StudioWavyProgressBar
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.StudioTokens
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Bluetooth
import com.composables.icons.lucide.Cable
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Headphones
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.ScrollText
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Speaker
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Usb
import com.composables.icons.lucide.Waves
import com.composables.icons.lucide.Zap

/**
 * Renders the audio routing screen from the view model's state flows. It also owns the local
 * sheet flag, the rename dialog state and the microphone permission request.
 */
@Composable
fun AudioScreen(
    viewModel: AudioViewModel,
    showProfilesSheet: Boolean = false,
    onDismissProfilesSheet: () -> Unit = {},
    onNavigateToTerminal: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // collectAsState is called here without an initial value, which the library offers only for
    // StateFlow. Each of these is therefore a StateFlow, and the first frame already shows its
    // current value rather than a placeholder.
    val serviceRunning = viewModel.serviceRunning.collectAsState()
    // Read in this scope, so the flows below are fetched again from whichever repository is
    // active (the service's or the preview one) once the service starts or stops.
    serviceRunning.readServiceRunning()
    // These are kept as State holders instead of being read here. A change to one of them
    // recomposes only the scope that reads its value, not all of AudioScreen.
    val outputDevices = viewModel.outputDevices.collectAsState()
    val inputDevices = viewModel.inputDevices.collectAsState()
    val lockedOutput = viewModel.lockedOutput.collectAsState()
    val lockedInput = viewModel.lockedInput.collectAsState()
    val mode = viewModel.activeMode.collectAsState()
    // The capabilities drive the hero card's ADB dot and both the title and the buttons of the ADB
    // dialog, so all of them update together when this flow changes.
    val capabilities = viewModel.capabilities.collectAsState()
    val routingError = viewModel.lastRoutingError.collectAsState()
    val micLevel = viewModel.micLevel.collectAsState()
    val isTestingMic = viewModel.isTestingMic.collectAsState()
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    // While this flow is true the ADB dialog is drawn. Closing it depends on the view model
    // clearing the flag after dismissAdbDialog.
    val requiresAdbDialog = viewModel.requiresAdbDialog.collectAsState()

    // This is set by the hero card's Audio Profiles button. The sheet also opens from the caller's
    // showProfilesSheet parameter, and either flag alone is enough.
    val showLocalProfilesSheet = remember { mutableStateOf(false) }
    // This is non-null only while the rename dialog is open. It holds the device that Save will
    // pass to renameDevice.
    val renamingDevice = remember { mutableStateOf<AudioDevice?>(null) }
    // This holds the text of the rename field. It is seeded with the device's current name when
    // editing begins and read once on Save.
    val renameText = remember { mutableStateOf("") }

    // The Test Mic button uses this launcher only when the permission is missing. On grant the
    // test starts at once; on denial nothing happens, and a later tap asks again.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                viewModel.toggleMicTest()
            }
        }
    )

    // This eases the raw mic level toward each new reading, so the wavy bar glides instead of
    // jumping between samples. The label only names the animation for tooling.
    val animatedMicLevel = animateFloatAsState(
        targetValue = micLevel.readMicLevel(),
        label = "mic_level"
    )

    // The spinner follows the view model's isRefreshing flow, not a local flag. It therefore stays
    // up until the view model itself clears the flag after refresh.
    StudioPullToRefreshBox(
        isRefreshing = isRefreshing.readIsRefreshing(),
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // The arguments are positional and must follow audioScreenBody's parameter order.
        // lockedOutput and lockedInput share a type, so swapping them would still compile.
        // isTestingMic, the animated level and the input list are read here into plain values, so
        // their changes recompose this content lambda.
        audioScreenBody(
            serviceRunning,
            capabilities,
            lockedOutput,
            lockedInput,
            routingError,
            mode,
            viewModel,
            outputDevices,
            micPermissionLauncher,
            isTestingMic.readIsTestingMic(),
            animatedMicLevel.readAnimatedMic(),
            inputDevices.readInputs(),
            showLocalProfilesSheet,
            renamingDevice,
            renameText
        )
    }

    // Either the caller's flag or the local one opens the sheet. Dismissal clears the local flag
    // and then notifies the caller, so a sheet opened from either source can close.
    if (showProfilesSheet || showLocalProfilesSheet.readLocalProfilesOpen()) {
        AudioProfilesSheet(
            viewModel = viewModel,
            onDismiss = { dismissProfilesSheet(showLocalProfilesSheet, onDismissProfilesSheet) }
        )
    }

    // Renaming dialog
    renamingDevice.readRenamingDevice()?.let { device ->
        AlertDialog(
            onDismissRequest = { setRenamingDevice(renamingDevice, null) },
            title = {
                Text(
                    "Rename Device",
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                StudioTextField(
                    value = renameDraftOf(renameText),
                    onValueChange = { setRenameDraft(renameText, it) },
                    label = "Custom Device Name",
                    placeholder = "e.g. Sony Buds / Realme Earphones",
                )
            },
            confirmButton = {
                ZenvolixPrimaryButton(
                    onClick = { confirmRename(viewModel, device, renameText, renamingDevice) },
                    height = 40.dp,
                ) {
                    PrimaryLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { setRenamingDevice(renamingDevice, null) }) {
                    DismissLabel()
                }
            }
        )
    }

    // ADB dialog; the dismiss button is only offered while ADB is not connected
    if (requiresAdbDialog.readRequiresAdbDialog()) {
        // Every way out of this dialog ends in dismissAdbDialog: the outside tap, the confirm
        // button in both of its variants and the Cancel button.
        AlertDialog(
            onDismissRequest = viewModel::dismissAdbDialog,
            title = { capsTitle(capabilities) },
            text = { adbHintText(capabilities) },
            confirmButton = { adbDialogButton(capabilities, viewModel, onNavigateToTerminal) },
            dismissButton = if (!capsOf(capabilities).adbConnected) {
                {
                    TextButton(onClick = { viewModel.dismissAdbDialog() }) {
                        DismissLabel()
                    }
                }
            } else {
                // With ADB connected there is no Cancel button, and the single "I Understand"
                // action closes the dialog.
                null
            }
        )
    }
}

@Composable
private fun PrimaryLabel() = Text("Save", style = MaterialTheme.typography.labelMedium)

@Composable
private fun DismissLabel() = Text("Cancel")

// Small helpers that read and write the state values used by the audio screen's UI.
private fun State<Boolean>.readServiceRunning(): Boolean = value
private fun State<Boolean>.readRequiresAdbDialog(): Boolean = value
/**
 * outputDevices and lockedOutputOf take the State as an argument; the others take it as a
 * receiver. Either way a call made during composition reads .value, so the calling scope
 * subscribes just as a direct read would.
 */
private fun outputDevices(outputs: State<List<AudioDevice>>): List<AudioDevice> = outputs.value
private fun State<List<AudioDevice>>.readInputs(): List<AudioDevice> = value
private fun lockedOutputOf(lockedOutput: State<AudioDevice?>): AudioDevice? = lockedOutput.value
private fun State<AudioDevice?>.readLockedInput(): AudioDevice? = value
private fun State<RoutingMode>.readActiveMode(): RoutingMode = value
private fun capsOf(caps: State<SystemCapabilities>): SystemCapabilities = caps.value
private fun State<String?>.readLastError(): String? = value
private fun State<Float>.readMicLevel(): Float = value
private fun State<Boolean>.readIsTestingMic(): Boolean = value
private fun State<Boolean>.readIsRefreshing(): Boolean = value
private fun MutableState<Boolean>.readLocalProfilesOpen(): Boolean = value
/**
 * The setters write MutableState from click callbacks, outside composition. Each write schedules
 * recomposition of every scope that reads the value.
 */
private fun setLocalProfilesOpen(localProfilesOpen: MutableState<Boolean>, open: Boolean) { localProfilesOpen.value = open }
private fun MutableState<AudioDevice?>.readRenamingDevice(): AudioDevice? = value
private fun setRenamingDevice(renamingDevice: MutableState<AudioDevice?>, device: AudioDevice?) { renamingDevice.value = device }
private fun renameDraftOf(renameDraft: MutableState<String>): String = renameDraft.value
private fun setRenameDraft(renameDraft: MutableState<String>, draft: String) { renameDraft.value = draft }
private fun State<Float>.readAnimatedMic(): Float = value

// Clicking the locked input releases the lock, as the output tiles do.
private fun selectInputDevice(viewModel: AudioViewModel, device: AudioDevice) =
    viewModel.selectInput(if (device.isLocked) null else device.id)

// The rename editor opens on the name the list shows.
private fun beginRenameDevice(device: AudioDevice, renamingDevice: MutableState<AudioDevice?>, renameDraft: MutableState<String>) {
    // Both writes take effect before the next frame, so the dialog opens with the field already
    // filled. Editing the draft leaves device.name untouched until Save calls renameDevice.
    setRenamingDevice(renamingDevice, device)
    setRenameDraft(renameDraft, device.name)
}

// Content of the pull-to-refresh box: hero status card, outputs card and microphone input card.
// The list shows whether or not the service runs: choosing a device is what starts it.
@Composable
private fun BoxScope.audioScreenBody(
    serviceRunning: State<Boolean>,
    caps: State<SystemCapabilities>,
    lockedOutput: State<AudioDevice?>,
    lockedInput: State<AudioDevice?>,
    lastError: State<String?>,
    activeMode: State<RoutingMode>,
    viewModel: AudioViewModel,
    outputs: State<List<AudioDevice>>,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isTestingMic: Boolean,
    animatedMic: Float,
    inputs: List<AudioDevice>,
    localProfilesOpen: MutableState<Boolean>,
    renamingDevice: MutableState<AudioDevice?>,
    renameDraft: MutableState<String>
) {
    // The 104dp bottom padding lets the last card scroll that far above the bottom edge. The 14dp
    // spacing separates every item, including the header and the status pill.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            StudioSectionHeader("Audio Devices", "Choose output and input devices")
        }

        item {
            // lastError sets both the label and the tone. null gives "Routing ready" with SUCCESS.
            // Any non-null string, even a blank one, gives "Routing attention" with WARNING, while
            // the hero card's own error line hides blank strings.
            StudioStatusPill(
                label = if (lastError.readLastError() == null) "Routing ready" else "Routing attention",
                tone = if (lastError.readLastError() == null) StatusTone.SUCCESS else StatusTone.WARNING,
            )
        }

        item {
            // The three cards get entrance indexes 0, 1 and 2, in the order they are listed: hero,
            // outputs, inputs.
            StaggeredEntrance(index = 0) {
                StudioHeroCard(accentColor = Color(0xFFEC4899)) {
                    HeroCard(
                        viewModel,
                        serviceRunning,
                        caps,
                        lockedOutput,
                        lockedInput,
                        lastError,
                        activeMode,
                        localProfilesOpen
                    )
                }
            }
        }

        // When both device lists are empty, the header, status pill and hero card stay visible
        // above this empty state.
        if (outputDevices(outputs).isEmpty() && inputs.isEmpty()) {
            item {
                StudioEmptyState(
                    icon = Icons.Default.Bluetooth,
                    title = "No Bluetooth audio devices found",
                    subtitle = "Pair a device in Android settings, then pull to refresh.",
                    secondaryHint = "Supported: Bluetooth headphones, speakers, and microphones.",
                    iconTint = MaterialTheme.colorScheme.tertiary,
                )
            }
        } else {
        // Output Devices Section
        item {
            // This branch runs when at least one list has entries. If only one list is empty, both
            // sections still render, and the empty one shows only its Auto · System Default tile.
            StudioSectionHeader(
                title = "Output Devices (Speakers / Headphones)",
                subtitle = "Choose a live Bluetooth output or stage a saved device for later."
            )
        }
        item {
            StaggeredEntrance(index = 1) {
                StudioSurfaceCard {
                    // outputs and lockedOutput stay State holders here, so the device list
                    // recomposes inside outputRouteContent rather than in this LazyColumn item.
                    outputRouteContent(outputs, viewModel, lockedOutput, renamingDevice, renameDraft)
                }
            }
        }

        // Input Devices Section
        item {
            StudioSectionHeader(
                title = "Input Devices (Microphones)",
                subtitle = "Choose a live Bluetooth microphone. Saved inputs are recorded for later use."
            )
        }
        item {
            StaggeredEntrance(index = 2) {
                StudioSurfaceCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Input Microphone",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // The lambda is remembered per viewModel and launcher, so it keeps its
                        // identity across recompositions. The permission check runs on every
                        // click, so a permission granted later in system settings is picked up
                        // without a prompt.
                        val onTestMicClick = remember(viewModel, micPermLauncher) {
                            {
                                if (viewModel.hasRecordPermission()) {
                                    viewModel.toggleMicTest()
                                } else {
                                    // On grant, the launcher's result callback in AudioScreen
                                    // starts the test. A first tap that shows the system prompt
                                    // therefore still ends with the test running.
                                    micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                        ZenvolixSecondaryButton(onClick = onTestMicClick, height = 34.dp) {
                            Icon(
                                imageVector = Lucide.Mic,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = if (isTestingMic) "Stop Test" else "Test Mic",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    if (isTestingMic) {
                        Spacer(Modifier.height(10.dp))
                        // The level is clamped so the bar never draws empty: an animated level of
                        // 0.0 draws at 0.04, and 1.3 draws at 1.0. isActive checks the unclamped
                        // value, so anything at or below 0.03 draws at the minimum but inactive.
                        val micLevel = animatedMic.coerceIn(0.04f, 1.0f)
                        StudioWavyProgressBar(
                            progress = micLevel,
                            isActive = animatedMic > 0.03f,
                            waveGain = 110,
                            tint = Color(0xFFEC4899)
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Passing null releases any input lock. The Auto tile is marked selected
                        // exactly when lockedInput holds null.
                        val onFollowDefaultInput = remember(viewModel) {
                            { viewModel.selectInput(null) }
                        }
                        AutoDefaultTile(
                            subtitle = "Follow OEM / Realme mic selection",
                            selected = lockedInput.readLockedInput() == null,
                            onClick = onFollowDefaultInput
                        )
                        // Each device tile's selection comes from its own isLocked flag, while the
                        // Auto tile checks lockedInput. The select lambda is remembered per device
                        // and the rename lambda per device, so they keep their identity across
                        // passes.
                        inputs.forEach { device ->
                            val onSelect = remember(viewModel, device) {
                                { selectInputDevice(viewModel, device) }
                            }
                            val onRename = remember(device) {
                                { beginRenameDevice(device, renamingDevice, renameDraft) }
                            }
                            AudioDeviceTile(device, device.isLocked, onSelect, onRename)
                        }
                    }
                }
            }
        }
        }
    }
}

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
    // The left dot reports whether the routing service runs. The right dot reports which routing
    // path the current capabilities allow.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioStatusDot(
            label = if (serviceRunning.value) "Audio Matrix Locked" else "System Default Routing",
            tone = if (serviceRunning.value) StatusTone.SUCCESS else StatusTone.NEUTRAL,
        )
        // Order matters in this when: supportsAdbMediaRouting is tested first. Routing support
        // shows "ADB Connected"; ADB without that support shows the API < 31 label; neither gives
        // "VoIP Mode". Only the first case gets the SUCCESS tone.
        StudioStatusDot(
            label = when {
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
        // Each tile is marked active only while its direction is locked. weight(1f) on both tiles
        // splits the row evenly.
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
                // A null lock means the system picks the device, shown as "Auto · Default". Long
                // names are cut to one line with an ellipsis so both tiles keep the same height.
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

    // The value is read once into a local, so the blank check and the label use the same string.
    // Blank and null are both treated as no error here.
    val lastBindError = lastError.value
    if (!lastBindError.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(8.dp))
        StudioStatusDot(label = lastBindError, tone = StatusTone.ERROR, pulse = false)
    }

    Spacer(modifier = Modifier.height(14.dp))

    // Index 0 maps to STANDARD and index 1 to ADVANCED, in both directions. Any mode other than
    // ADVANCED highlights the first option. The pill keeps no selection of its own: after a tap it
    // moves only once the view model updates activeMode.
    StudioSegmentedPill(
        options = listOf("Call / VoIP", "System Force (ADB)"),
        selectedIndex = if (activeMode.value == RoutingMode.ADVANCED) 1 else 0,
        onSelected = remember(viewModel) { { idx: Int -> viewModel.setMode(if (idx == 1) RoutingMode.ADVANCED else RoutingMode.STANDARD) } },
    )
    Spacer(modifier = Modifier.height(6.dp))
    // The summary is read from the current mode, so it changes in step with the pill.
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
        // This button sets only the local sheet flag. The key-less remember keeps the first
        // lambda, which stays valid because AudioScreen remembers the same MutableState across
        // recompositions.
        ZenvolixSecondaryButton(
            modifier = Modifier.weight(1f),
            onClick = remember { { localProfilesOpen.value = true } },
            height = 40.dp,
        ) {
            Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Audio Profiles")
        }

        // The lambda is remembered per viewModel. Any clearing of locks or mode happens inside
        // resetToDefault; this button only makes the call.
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

@Composable
private fun ColumnScope.outputRouteContent(
    outputs: State<List<AudioDevice>>,
    viewModel: AudioViewModel,
    lockedOutput: State<AudioDevice?>,
    renamingDevice: MutableState<AudioDevice?>,
    renameDraft: MutableState<String>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Output Route",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        // Only device entries are counted; the Auto tile below is not. For example, two devices
        // show "2 endpoints" above three tiles.
        Text(
            text = "${outputDevices(outputs).size} endpoints",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    Spacer(modifier = Modifier.height(10.dp))

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Passing null releases the output lock. This tile is marked selected exactly when
        // lockedOutput holds null.
        AutoDefaultTile(
            subtitle = "Follow OEM / Realme default routing",
            selected = lockedOutputOf(lockedOutput) == null,
            onClick = { viewModel.selectOutput(null) }
        )

        // The click and rename lambdas here are built inline on each pass. The rename lambda does
        // the same two writes as beginRenameDevice: the device first, then the draft name.
        outputDevices(outputs).forEach { device ->
            AudioDeviceTile(
                device = device,
                selected = device.isLocked,
                // Clicking the locked device releases the lock.
                onClick = { viewModel.selectOutput(if (device.isLocked) null else device.id) },
                onRename = {
                    setRenamingDevice(renamingDevice, device)
                    setRenameDraft(renameDraft, device.name)
                }
            )
        }
    }
}

/**
 * The local flag is cleared first, then the caller is notified. If the caller keeps
 * showProfilesSheet true, the sheet stays open, because AudioScreen's condition still holds.
 */
private fun dismissProfilesSheet(
    localProfilesOpen: MutableState<Boolean>,
    onDismissProfilesSheet: () -> Unit
) {
    setLocalProfilesOpen(localProfilesOpen, false)
    onDismissProfilesSheet()
}

/**
 * The draft is sent exactly as typed, whether empty or unchanged, with no trimming or empty check
 * here. Only then is the dialog closed by clearing the renaming device.
 */
private fun confirmRename(
    viewModel: AudioViewModel,
    device: AudioDevice,
    renameDraft: MutableState<String>,
    renamingDevice: MutableState<AudioDevice?>
) {
    viewModel.renameDevice(device, renameDraftOf(renameDraft))
    setRenamingDevice(renamingDevice, null)
}

/**
 * The title depends only on adbConnected. When connected, the remaining obstacle is the Android
 * version; when not connected, ADB itself is missing.
 */
@Composable
internal fun capsTitle(caps: State<SystemCapabilities>): Unit = Text(text = if (capsOf(caps).adbConnected) "Android 12+ Required" else "Wireless ADB Required", fontWeight = FontWeight.Bold)

/**
 * The hint uses the same adbConnected split as the title, so the title and body always describe
 * the same case.
 */
@Composable
internal fun adbHintText(caps: State<SystemCapabilities>): Unit = Text(
    text = if (capsOf(caps).adbConnected)
        "ADB is connected, but system-wide media force routing requires Android 12 (API 31) or newer. Use Call / VoIP mode on this device."
    else
        "System Force (ADB) routes all media and microphone streams outside VoIP apps using Android's UID 2000 audio policy commands. Connect Wireless ADB in Terminal first to unlock it.",
    style = MaterialTheme.typography.bodyMedium
)

/**
 * When ADB is not connected, the button closes the dialog first and then navigates to the
 * terminal. When connected, it only closes the dialog, matching the hint that this device's
 * Android version cannot use the mode.
 */
@Composable
private fun adbDialogButton(
    caps: State<SystemCapabilities>,
    viewModel: AudioViewModel,
    onNavigateToTerminal: () -> Unit
) {
    if (!capsOf(caps).adbConnected) {
        ZenvolixPrimaryButton(
            onClick = {
                viewModel.dismissAdbDialog()
                onNavigateToTerminal()
            },
            height = 40.dp
        ) {
            Text("Open ADB & Audio Lab →")
        }
    } else {
        ZenvolixPrimaryButton(
            onClick = { viewModel.dismissAdbDialog() },
            height = 40.dp
        ) {
            Text("I Understand")
        }
    }
}

/**
 * This dialog offers only a Dismiss button. Both that button and an outside tap call
 * dismissAdbDialog.
 */
@Composable
private fun AudioInfoDialog(viewModel: AudioViewModel) {
    AlertDialog(
        onDismissRequest = { viewModel.dismissAdbDialog() },
        confirmButton = {
            TextButton(onClick = { viewModel.dismissAdbDialog() }) { Text("Dismiss") }
        },
    )
}

/**
 * Both the output and input lists use this tile. The caller decides when it is selected (its lock
 * is null) and what a click does. A selected tile gets the brand tint and a check mark.
 */
@Composable
private fun AutoDefaultTile(subtitle: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalStudioTokens.current
    StudioNestedTile(
        active = selected,
        onClick = onClick,
    ) {
        StudioIconTile(
            icon = Lucide.Sparkles,
            tint = if (selected) tokens.brand else ZenvolixPalette.emerald500,
            size = 36.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Auto · System Default", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (selected) Icon(Lucide.Check, null, Modifier.size(16.dp), tint = tokens.brandBright)
    }
}

@Composable
private fun AudioDeviceTile(device: AudioDevice, selected: Boolean, onClick: () -> Unit, onRename: () -> Unit) {
    val tokens = LocalStudioTokens.current
    // The connection type picks the icon before the direction does. For example, a Bluetooth
    // microphone shows the Bluetooth icon, not the mic.
    val icon: ImageVector = when (device.connectionType) {
        ConnectionType.BLUETOOTH -> Lucide.Bluetooth
        ConnectionType.USB -> Lucide.Usb
        ConnectionType.WIRED -> Lucide.Headphones
        ConnectionType.HDMI -> Lucide.Cable
        // Other connections fall back to the device's direction.
        else -> if (device.category == AudioDeviceCategory.INPUT) Lucide.Mic else Lucide.Speaker
    }
    StudioNestedTile(
        active = selected,
        onClick = onClick,
    ) {
        audioDeviceTileContent(icon, selected, tokens, onRename, device)
    }
}

// Row content of a device tile: icon, name and connection type, selection check and rename button.
@Composable
private fun RowScope.audioDeviceTileContent(
    icon: ImageVector,
    selected: Boolean,
    tokens: StudioTokens,
    onRename: () -> Unit,
    device: AudioDevice,
) {
    // The icon turns to the brand color while the device is selected and stays cyan otherwise.
    StudioIconTile(
        icon = icon,
        tint = if (selected) tokens.brand else ZenvolixPalette.cyan500,
        size = 36.dp,
        cornerRadius = 16.dp,
    )
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the name column all the space left over, which pushes the check and pencil
    // to the end of the row.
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
    // The 6dp spacer appears only with the check mark, keeping a gap between it and the pencil.
    if (selected) {
        Icon(
            Lucide.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tokens.brandBright,
        )
        Spacer(Modifier.width(6.dp))
    }
    // The pencil has its own click handler, separate from the tile's onClick. Tapping it opens the
    // rename dialog through onRename.
    StudioIconButton(
        icon = Lucide.Pencil,
        contentDescription = "Rename device",
        onClick = onRename,
        modifier = Modifier.size(32.dp),
    )
}

/**
 * Shows a bottom sheet with three tabs over the view model's profiles, rules and events flows,
 * plus a dialog for adding a rule. The tab index and the dialog flag are local, so the sheet
 * reopens on the Profiles tab with the dialog closed each time it returns to composition.
 */
@Composable
private fun AudioProfilesSheet(
  viewModel: AudioViewModel,
  onDismiss: () -> Unit,
) {
  val tokens = LocalStudioTokens.current
  val profiles by viewModel.profiles.collectAsState()
  val rules by viewModel.rules.collectAsState()
  val events by viewModel.events.collectAsState()
  // 0 is the Profiles tab, 1 the Rules tab and 2 the Log tab, matching the order of the options
  // list below.
  var tab by remember { mutableStateOf(0) }
  // This flag can be true while there are no profiles. In that case the dialog is still not drawn,
  // because it needs a profile to preselect.
  val showAddRule = remember { mutableStateOf(false) }

  StudioBottomSheet(onDismiss = onDismiss) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
      StudioSectionHeader(title = "Profiles & routing", subtitle = "Manage reusable audio configurations")
      StudioSpacer(16.dp)

      // The control writes the tab index directly. The when block below picks the content from
      // that index on the next pass.
      StudioSegmentedControl(
        options = listOf("Profiles", "Rules", "Log"),
        selected = tab,
        onSelect = { tab = it },
        modifier = Modifier.fillMaxWidth(),
      )
      StudioSpacer(16.dp)

      // Only 0 to 2 have branches, so any other index shows nothing under the control.
      when (tab) {
        // ── Profiles tab ──
        0 -> {
          // Profiles are laid out in a plain Column rather than a lazy list, so every profile
          // composes at once.
          if (profiles.isEmpty()) {
            StudioEmptyState(
              icon = Lucide.Waves,
              title = "No profiles yet",
              subtitle = "Create a profile to save a preferred input and output setup.",
            )
          } else {
            // Each profile is a tile with an 8dp gap after it; a tap applies it and closes the sheet,
            // and the active one is accented.
            profiles.forEach { profile ->
              StudioNestedTile(
                active = profile.isActive,
                onClick = remember(viewModel, profile) { ApplyProfileAction(viewModel, profile, onDismiss) },
              ) {
                // ProfileRowContent(profile, tokens) returns a function, which is called at once
                // with this tile's receiver to draw the row.
                ProfileRowContent(profile, tokens)(this)
              }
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
            // Rules are drawn in the order the rules flow gives them, each in its own panel with
            // an 8dp gap after it.
            rules.forEach { rule ->
              StudioPanel(modifier = Modifier.fillMaxWidth()) {
                Row(
                  verticalAlignment = Alignment.CenterVertically,
                  modifier = Modifier.fillMaxWidth().padding(12.dp),
                ) {
                  // The trigger label is the heading of the rule, and the target profile is shown
                  // beneath it. A rule whose profileId matches no loaded profile is still listed,
                  // with "Unknown" as the profile name.
                  val profileName = profiles.find { it.id == rule.profileId }?.name ?: "Unknown"
                  // The switch shows rule.enabled from the rules flow. It moves only after the view
                  // model updates that flow, not from local state.
                  RuleRowContent(rule, viewModel, tokens, "\"$profileName\"")(this)
                }
              }
              StudioSpacer(8.dp)
            }
          }
          StudioSpacer(12.dp)
          // This button only raises the flag. With no profiles, a tap shows nothing, since the
          // dialog is drawn only when the profile list is not empty.
          StudioButton(
            onClick = { showAddRule.value = true },
            icon = Icons.Default.Add,
            contentDescription = "Add rule",
            text = "Add rule",
            variant = ButtonVariant.SECONDARY,
            modifier = Modifier.fillMaxWidth(),
          )
          StudioSpacer(12.dp)
        }

        // ── Log tab: routing changes, newest first; the log keeps the 200 newest ──
        2 -> {
          if (events.isEmpty()) {
            StudioEmptyState(
              icon = Lucide.ScrollText,
              title = "No routing events",
              subtitle = "Locks, device changes and profile switches are listed here.",
            )
          } else {
            // A fixed height, so a long log scrolls inside the sheet instead of stretching it.
            LazyColumn(modifier = Modifier.height(310.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
              // Each entry shows its description, then its type name and its time as HH:mm:ss in
              // 24-hour form.
              items(events) { event ->
                Column {
                  Text(event.description, style = MaterialTheme.typography.bodySmall)
                  StudioText(
                    "${event.type.name} · ${android.text.format.DateFormat.format("HH:mm:ss", event.timestamp)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                  )
                }
              }
            }
          }
          StudioSpacer(12.dp)
          // This button is shown even for an empty log and calls clearEvents unconditionally.
          StudioButton(
            onClick = { viewModel.clearEvents() },
            icon = Lucide.Trash2,
            contentDescription = "Clear log",
            text = "Clear log",
            variant = ButtonVariant.SECONDARY,
            modifier = Modifier.fillMaxWidth(),
          )
          StudioSpacer(12.dp)
        }
      }
    }
  }

  // Dialog
  if (showAddRule.value && profiles.isNotEmpty()) {
    // Both selections are remembered inside the dialog's if-block. Each time the dialog opens they
    // reset, to HEADPHONES_CONNECTED and to the first profile.
    val selectedTrigger = remember { mutableStateOf(AutomationTrigger.HEADPHONES_CONNECTED) }
    // first() would throw on an empty list; the isNotEmpty part of the condition keeps this line
    // from running then. The id is read only once, so a later change in the profiles list does not
    // move the selection.
    val selectedProfileId = remember { mutableStateOf(profiles.first().id) }

    AlertDialog(
      onDismissRequest = { showAddRule.value = false },
      // Saving closes the dialog only after the add call has been made. Dismissing closes it
      // without saving.
      confirmButton = { addRuleButton(viewModel, selectedTrigger, selectedProfileId, showAddRule) },
      dismissButton = { dismissButton(showAddRule) },
      title = { Text("New rule") },
      text = {
        Column {
          Text(
            "When:",
            style = MaterialTheme.typography.labelSmall,
            color = tokens.brand
          )
          StudioSpacer(4.dp)
          // Every trigger is listed in declaration order. Tapping the whole 40dp row or the radio
          // sets the same selection.
          AutomationTrigger.entries.forEach { trigger ->
            Row(
              modifier = Modifier.fillMaxWidth().height(40.dp)
                .clickable { setSelectedTrigger(selectedTrigger, trigger) },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              RadioButton(
                selected = selectedTrigger(selectedTrigger) == trigger,
                onClick = { setSelectedTrigger(selectedTrigger, trigger) },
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
          // Every profile is offered here, each as a 40dp row whose tap selects its id.
          profiles.forEach { profile ->
            Row(
              modifier = Modifier.fillMaxWidth().height(40.dp)
                .clickable { setSelectedProfileId(selectedProfileId, profile.id) },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              RadioButton(
                selected = selectedProfileId(selectedProfileId) == profile.id,
                onClick = { setSelectedProfileId(selectedProfileId, profile.id) },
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

/**
 * These helpers only read or write the dialog's selections. Reading them during composition still
 * subscribes the calling scope.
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

// Body of the add-rule dialog in the profiles sheet: pick one of the first four triggers
// and one of the first four presets.
@Composable
private fun profilesSheetColumn(
    selectedTrigger: MutableState<AutomationTrigger>,
    tokens: StudioTokens,
    profiles: State<List<AudioProfile>>,
    selectedProfileId: MutableState<String>,
) {
    // profiles arrives as a State and is read here, so only this column recomposes when it
    // changes. Both lists are capped at four: with six profiles, the fifth and sixth cannot be
    // chosen, and a preselected id outside the first four marks no tile.
    Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Trigger Event",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // take(4) keeps declaration order, so the first four AutomationTrigger entries
                    // are offered, or all of them if there are fewer.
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
    // Both selections are read at click time, so the rule gets whatever was last tapped. The
    // dialog closes only after addAutomationRule returns.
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

@Composable
private fun dismissButton(
    showAddRule: MutableState<Boolean>,
) {
    // This only clears the flag. The selections are dropped along with the dialog, because they
    // are remembered inside its block.
    TextButton(onClick = { showAddRule.value = false }) {
                    Text("Dismiss", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
}
