package com.zenvolix.host.features.audio.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixTextButton
import com.zenvolix.host.ui.design.StudioCard
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioPullToRefreshBox
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.theme.LocalStudioTokens

/**
 * Renders the Bluetooth audio routing screen from the view model's state flows. It also owns the
 * local sheet flag, the rename dialog state and the microphone permission request.
 */
@Composable
fun AudioScreen(
    viewModel: AudioViewModel,
    showProfilesSheet: Boolean = false,
    onDismissProfilesSheet: () -> Unit = {},
    onNavigateToTerminal: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val tokens = LocalStudioTokens.current
    val serviceRunning by viewModel.serviceRunning.collectAsState()
    val outputDevices by viewModel.outputDevices.collectAsState()
    val inputDevices by viewModel.inputDevices.collectAsState()
    val lockedOutput by viewModel.lockedOutput.collectAsState()
    val lockedInput by viewModel.lockedInput.collectAsState()
    val mode by viewModel.activeMode.collectAsState()
    val capabilities by viewModel.capabilities.collectAsState()
    val routingError by viewModel.lastRoutingError.collectAsState()
    val micLevel by viewModel.micLevel.collectAsState()
    val isTestingMic by viewModel.isTestingMic.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val requiresAdbDialog by viewModel.requiresAdbDialog.collectAsState()

    // This flag is separate from showProfilesSheet, so the in-screen button can open the sheet
    // without the caller's involvement.
    var showLocalProfilesSheet by remember { mutableStateOf(false) }
    var renamingDevice by remember { mutableStateOf<AudioDevice?>(null) }
    var renameText by remember { mutableStateOf("") }

    // A denied request does nothing. This toggle only runs after a launch from the "Test mic"
    // branch, so it starts the test rather than stopping it.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                viewModel.toggleMicTest()
            }
        }
    )

    // The meter follows this animated value, so a jump between level samples shows as a smooth
    // rise or fall.
    val animatedMicLevel by animateFloatAsState(
        targetValue = micLevel.toFloat(),
        label = "mic_level"
    )

    StudioPullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
    val tokens = LocalStudioTokens.current
    val context = LocalContext.current

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(tokens.spacing.md.dp),
        verticalArrangement = Arrangement.spacedBy(tokens.spacing.md.dp)
    ) {
        // With the service stopped, the list shows only this empty state. Pull to refresh stays
        // available around it.
        if (!serviceRunning) {
            item {
                StudioEmptyState(
                    icon = Icons.Default.Bluetooth,
                    title = "Audio service is not running",
                    subtitle = "Start the hub to list and switch Bluetooth audio devices.",
                    secondaryHint = "Return to Home and tap Start, then pull to refresh here if devices do not appear.",
                    iconTint = MaterialTheme.colorScheme.primary,
                )
            }
        } else {
        item {
            StudioSectionHeader("Audio Devices", "Choose output and input devices")
        }

        item {
            // The pill's label and tone depend only on whether a routing error is present.
            StudioStatusPill(
                label = if (routingError == null) "Routing ready" else "Routing attention",
                tone = if (routingError == null) StatusTone.SUCCESS else StatusTone.WARNING,
            )
        }

        // When both device lists are empty, the header and status pill stay visible above this
        // empty state.
        if (outputDevices.isEmpty() && inputDevices.isEmpty()) {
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
        item {
            AutoModeBanner(
                mode = mode,
                caps = capabilities
            )
        }

        item {
            RoutingDiagnosticsCard(
                capabilities = capabilities,
                lastError = routingError
            )
        }

        // Output Devices Section
        item {
            StudioSectionHeader(
                title = "Output Devices (Speakers / Headphones)",
                subtitle = "Choose a live Bluetooth output or stage a saved device for later."
            )
        }


        // Input Devices Section
        item {
            StudioSectionHeader(
                title = "Input Devices (Microphones)",
                subtitle = "Choose a live Bluetooth microphone. Saved inputs are recorded for later use."
            )
        }


        // Mic level VU meter + test button
        item {
        // This padding is added on top of the list's content padding, so the card sits narrower
        // than the other items.
        StudioCard(
            modifier = Modifier.padding(horizontal = tokens.spacing.md.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "Microphone level",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f)
                )
                ZenvolixTextButton(
                    onClick = {
                        if (isTestingMic) {
                            viewModel.toggleMicTest()
                        } else {
                            // Stopping a running test never needs RECORD_AUDIO. Starting one is
                            // routed through the permission check first.
                            val hasPermission = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED

                            if (hasPermission) {
                                viewModel.toggleMicTest()
                            } else {
                                // The test then starts from the launcher callback, and only if the
                                // user grants the permission.
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    }
                ) {
                    Text(if (isTestingMic) "Stop test" else "Test mic")
                }
            }

            Spacer(modifier = Modifier.height(tokens.spacing.sm.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Sixteen bars, each lit once the animated level is strictly above index / 18. A
                // level of 0.5 lights bars 0 to 8, because bar 9's threshold is exactly 0.5. The
                // last bar needs more than 15 / 18 ≈ 0.83, so a level of 1.0 lights all sixteen.
                repeat(16) { index ->
                    val active = animatedMicLevel > (index.toFloat() / 18f)
                    // Bar heights step up by 2dp: 8dp × (index + 1) / 4 gives 2dp for the first
                    // bar and 32dp for the sixteenth.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(8.dp * (index + 1) / 4f)
                            .padding(horizontal = 1.dp)
                            .background(
                                if (active)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
        }

        // Device Items
        item {
            androidx.compose.runtime.CompositionLocalProvider(
                com.zenvolix.host.ui.theme.LocalStudioTokens provides tokens
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    outputDevices.forEach { device ->
                            val controllableReason by produceState<String?>(initialValue = null, device.id) {
                            value = viewModel.getControllabilityReason(device)
                        }
                        // onRename seeds the dialog with the custom name, or the raw name when the
                        // custom name is empty.
                        AudioDeviceListItem(
                            device = device,
                            isSelected = lockedOutput == device.id,
                                controllableReason = controllableReason,
                            onSelect = { viewModel.toggleDefaultOutputDevice(device) },
                            onRename = {
                                renamingDevice = device
                                renameText = device.customName.ifEmpty { device.rawName }
                            }
                        )
                    }
                    inputDevices.forEach { device ->
                            val controllableReason by produceState<String?>(initialValue = null, device.id) {
                            value = viewModel.getControllabilityReason(device)
                        }
                        AudioDeviceListItem(
                            device = device,
                            isSelected = lockedInput == device.id,
                                controllableReason = controllableReason,
                            onSelect = { viewModel.toggleInputDeviceLock(device) },
                            onRename = {
                                renamingDevice = device
                                renameText = device.customName.ifEmpty { device.rawName }
                            }
                        )
                    }
                }
            }
        }

        // The profiles entry point is only shown while no output device is locked.
        if (lockedOutput == null) {
            item {
            ZenvolixPrimaryButton(
                onClick = { showLocalProfilesSheet = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = tokens.spacing.md.dp, vertical = tokens.spacing.sm.dp),
            ) {
                Text("Configure profiles", fontWeight = FontWeight.SemiBold)
            }
            }
        }
        }
        }
    }
    }

    // The sheet opens from either the caller's flag or the local button. Dismissing clears the
    // local flag and tells the caller, which must clear showProfilesSheet or the sheet stays open.
    if (showProfilesSheet || showLocalProfilesSheet) {
        AudioProfilesSheet(
            viewModel = viewModel,
            onDismiss = {
                showLocalProfilesSheet = false
                onDismissProfilesSheet()
            }
        )
    }

    // Renaming dialog
    renamingDevice?.let { device ->
        AlertDialog(
            onDismissRequest = { renamingDevice = null },
            title = {
                Text(
                    "Rename Device",
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                StudioTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = "Custom Device Name",
                    placeholder = "e.g. Sony Buds / Realme Earphones",
                )
            },
            confirmButton = {
                ZenvolixPrimaryButton(
                    onClick = {
                        viewModel.renameDevice(device, renameText)
                        renamingDevice = null
                    },
                    height = 40.dp,
                ) {
                    PrimaryLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { renamingDevice = null }) {
                    DismissLabel()
                }
            }
        )
    }

    // ADB dialog; the dismiss button is only offered while ADB is not connected
    if (requiresAdbDialog) {
        // With ADB connected there is no dismiss button, but a back press or an outside tap still
        // calls dismissAdbDialog through onDismissRequest.
        AlertDialog(
            onDismissRequest = viewModel::dismissAdbDialog,
            title = { AdbTitleContent(capabilities) },
            text = { AdbTextContent(capabilities) },
            confirmButton = { AdbConfirmContent(onNavigateToTerminal, viewModel, capabilities) },
            dismissButton = if (!capabilities.adbConnected) {
                {
                    TextButton(onClick = { viewModel.dismissAdbDialog() }) {
                        DismissLabel()
                    }
                }
            } else {
                null
            }
        )
    }
}

/**
 * A bottom sheet with a title and a description. Dismissal is reported through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioProfilesSheet(
    viewModel: AudioViewModel,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Create audio profile",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                "Profiles stage Bluetooth, Wi-Fi, USB, and cellular strategies beyond the currently connected transport.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun PrimaryLabel() = Text("Save", style = MaterialTheme.typography.labelMedium)

@Composable
private fun DismissLabel() = Text("Cancel")
