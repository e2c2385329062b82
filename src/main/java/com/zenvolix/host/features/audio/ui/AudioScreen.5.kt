package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.SystemCapabilities
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton

@Composable
private fun ColumnScope.outputRouteContent(
    outputsDelegate: State<List<AudioDevice>>,
    viewModel: AudioViewModel,
    lockedOutputDelegate: State<AudioDevice?>,
    renamingDeviceDelegate: MutableState<AudioDevice?>,
    renameDraftDelegate: MutableState<String>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Output Route",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        // This count comes from the same list as the tiles below, so it leaves out the Auto tile.
        Text(
            text = "${outputDevices(outputsDelegate).size} endpoints",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    Spacer(modifier = Modifier.height(10.dp))

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Auto tile shows as selected only while no output is locked. Clicking it passes null,
        // which releases any lock.
        AutoDefaultTile(
            subtitle = "Follow OEM / Realme default routing",
            selected = lockedOutputOf(lockedOutputDelegate) == null,
            onClick = { viewModel.selectOutput(null) }
        )

        outputDevices(outputsDelegate).forEach { device ->
            val isLocked = device.isLocked
            AudioDeviceTile(
                device = device,
                selected = isLocked,
                // Clicking the locked device releases the lock.
                onClick = { viewModel.selectOutput(if (device.isLocked) null else device.id) },
                onRename = {
                    setRenamingDevice(renamingDeviceDelegate, device)
                    setRenameDraft(renameDraftDelegate, device.name)
                }
            )
        }
    }
}

private fun dismissProfilesSheet(
    localProfilesOpenDelegate: MutableState<Boolean>,
    onDismissProfilesSheet: () -> Unit
) {
    // The local flag is cleared before notifying the caller, so the sheet closes whether or not
    // the callback changes any state.
    setLocalProfilesOpen(localProfilesOpenDelegate, false)
    onDismissProfilesSheet()
}

private fun confirmRename(
    viewModel: AudioViewModel,
    device: AudioDevice,
    renameDraftDelegate: MutableState<String>,
    renamingDeviceDelegate: MutableState<AudioDevice?>
) {
    // The draft is saved first, then the rename target is cleared to close the editor. The draft
    // itself is kept because the next onRename overwrites it.
    viewModel.renameDevice(device, renameDraftOf(renameDraftDelegate))
    setRenamingDevice(renamingDeviceDelegate, null)
}

/**
 * When ADB is connected, the dialog can only be showing because of the OS version, so the title
 * names that requirement instead.
 */
@Composable
internal fun capsTitle(capsDelegate: State<SystemCapabilities>): Unit = Text(text = if (capsOf(capsDelegate).adbConnected) "Android 12+ Required" else "Wireless ADB Required", fontWeight = FontWeight.Bold)

@Composable
internal fun adbHintText(capsDelegate: State<SystemCapabilities>): Unit = Text(
    text = if (capsOf(capsDelegate).adbConnected)
        "ADB is connected, but system-wide media force routing requires Android 12 (API 31) or newer. Use Call / VoIP mode on this device."
    else
        "System Force (ADB) routes all media and microphone streams outside VoIP apps using Android's UID 2000 audio policy commands. Connect Wireless ADB in Terminal first to unlock it.",
    style = MaterialTheme.typography.bodyMedium
)

@Composable
private fun adbDialogButton(
    capsDelegate: State<SystemCapabilities>,
    viewModel: AudioViewModel,
    onNavigateToTerminal: () -> Unit
) {
    // Without ADB, the button closes the dialog before leaving for Terminal to connect. With ADB,
    // it only acknowledges the message.
    if (!capsOf(capsDelegate).adbConnected) {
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
