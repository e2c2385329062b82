package com.zenvolix.host.features.shell.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Send
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Trash2

// Content slots for the buttons, tiles and icon buttons of the shell screen.

val DebuggingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(14.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(5.dp))
    Text("Debugging", style = MaterialTheme.typography.labelMedium)
}

/**
 * The weight modifier exists only in RowScope, so these slots take a RowScope receiver. weight(1f)
 * lets the label fill the width left after the icon and spacer and wrap there, instead of pushing
 * the row wider.
 */
val NotificationPermissionTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Bell, contentDescription = null, modifier = Modifier.size(14.dp), tint = ZenvolixPalette.amber500)
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    Text("Tap to allow Notifications for shade pairing input", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
}

/**
 * maxLines = 1 keeps this label on one line when the button is narrow. Text that does not fit is
 * cut off rather than wrapped.
 */
val PairViaNotificationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Bell, contentDescription = null, modifier = Modifier.size(15.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
    Text("Pair via Notification", maxLines = 1, style = MaterialTheme.typography.labelMedium)
}

/**
 * This slot has no RowScope receiver, so it cannot use weight. The monospace amber label is sized
 * by its own padding.
 */
val CtrlCButtonContent: @Composable () -> Unit = {
    Text("^C", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = ZenvolixPalette.amber400, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/**
 * This icon is the button's only content, so it carries its own contentDescription. Icons placed
 * next to a Text label use null instead, because the text already names the action.
 */
val CopyOutputIconContent: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(5.dp), contentAlignment = Alignment.TopStart) {
        Icon(Lucide.Copy, contentDescription = "Copy output", modifier = Modifier.size(13.dp), tint = Color(0xFFCBD5E1))
    }
}

val ClearTerminalIconContent: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(5.dp), contentAlignment = Alignment.TopStart) {
        Icon(Lucide.Trash2, contentDescription = "Clear terminal", modifier = Modifier.size(13.dp), tint = Color(0xFFCBD5E1))
    }
}

val ExecuteCommandIconContent: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(Lucide.Send, contentDescription = "Execute command", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}

/**
 * This long notice wraps inside the width left after the icon, using the same weight(1f) rule.
 */
val PairingInfoTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = ZenvolixPalette.cyan500)
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
    Text(
        text = "Android rotates the pairing port every time you leave Wireless Debugging. " +
            "Notification Pairing lets you type the 6-digit code directly inside the shade " +
            "while Settings stays open.",
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

val RecommendedPairButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Bell, contentDescription = null, modifier = Modifier.size(16.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    Text("Pair via Notification (Recommended)", style = MaterialTheme.typography.labelMedium)
}

/**
 * Both text lines sit in a Column weighted to the remaining row width, so the long hint wraps
 * under the title.
 */
val OpenWirelessDebuggingTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Open Wireless Debugging", style = MaterialTheme.typography.titleSmall)
        Text("Enable Wireless debugging -> Pair with pairing code", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

val PairAndConnectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Pair & Connect", style = MaterialTheme.typography.labelLarge)
}
