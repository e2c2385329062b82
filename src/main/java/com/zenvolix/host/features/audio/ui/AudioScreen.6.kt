package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.audio.ConnectionType
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.composables.icons.lucide.Bluetooth
import com.composables.icons.lucide.Cable
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Headphones
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Speaker
import com.composables.icons.lucide.Usb

@Composable
private fun AudioInfoDialog(viewModel: AudioViewModel) {
    // Back press, outside tap and the button all call the same view model method, so closing this
    // dialog has a single path.
    AlertDialog(
        onDismissRequest = { viewModel.dismissAdbDialog() },
        confirmButton = {
            TextButton(onClick = { viewModel.dismissAdbDialog() }) { Text("Dismiss") }
        },
    )
}

@Composable
private fun AutoDefaultTile(subtitle: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalStudioTokens.current
    com.zenvolix.host.ui.design.StudioNestedTile(
        active = selected,
        onClick = onClick,
    ) {
        com.zenvolix.host.ui.design.StudioIconTile(
            icon = com.composables.icons.lucide.Lucide.Sparkles,
            tint = if (selected) tokens.brand else com.zenvolix.host.ui.theme.ZenvolixPalette.emerald500,
            size = 36.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(12.dp))
        // Weight gives the text the leftover width, which pins the trailing check mark to the
        // tile's end edge.
        Column(Modifier.weight(1f)) {
            Text("Auto · System Default", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // With a null content description, accessibility services treat the check as decorative.
        if (selected) Icon(com.composables.icons.lucide.Lucide.Check, null, Modifier.size(16.dp), tint = tokens.brandBright)
    }
}

@Composable
private fun AudioDeviceTile(device: AudioDevice, selected: Boolean, onClick: () -> Unit, onRename: () -> Unit) {
    val tokens = LocalStudioTokens.current
    val icon: ImageVector = when (device.connectionType) {
        ConnectionType.BLUETOOTH -> Lucide.Bluetooth
        ConnectionType.USB -> Lucide.Usb
        ConnectionType.WIRED -> Lucide.Headphones
        ConnectionType.HDMI -> Lucide.Cable
        // Other connections fall back to the device's direction.
        else -> if (device.category.name == "INPUT") Lucide.Mic else Lucide.Speaker
    }
    com.zenvolix.host.ui.design.StudioNestedTile(
        active = selected,
        onClick = onClick,
    ) {
        StudioIconTile(
            icon = icon,
            tint = if (selected) tokens.brand else MaterialTheme.colorScheme.onSurfaceVariant,
            size = 36.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(device.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
        // The rename button's own click handler runs onRename instead of the tile's onClick.
        IconButton(onClick = onRename, modifier = Modifier.size(32.dp)) {
            Icon(Lucide.Pencil, "Rename", Modifier.size(14.dp))
        }
        if (selected) Icon(Lucide.Check, null, Modifier.size(16.dp), tint = tokens.brandBright)
    }
}
