/*
 * Builds the Compose UI for an ADB shell terminal route and its wireless-pairing bottom sheet.
 * ShellScreen collects the view model's status, transcript, shell-activity, history and toast
 * flows and renders them. It sends each user action (commands, Ctrl-C, copy, clear) back to the
 * view model, while the pairing shortcuts open system settings through PermissionMonitor intents.
 * The content values at the top are fixed slot lambdas handed to the shared design buttons, tiles
 * and clickable boxes. ShellPairSheet exists only while the caller's flag is true; it starts
 * discovery when it appears and closes on dismiss or when pairAndConnect reports success.
 * startNotificationPairing backs the notification-pairing buttons on both the screen and the
 * sheet.
 */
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
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.AdbPairingService
import com.zenvolix.host.core.adb.TerminalEntry
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioCard
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens

// Content slots for the buttons, tiles and icon buttons of the shell screen.

val DebuggingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(5.dp))
    Text("Debugging", style = MaterialTheme.typography.labelMedium)
}

/**
 * The RowScope receiver is what makes weight available here; weight(1f) lets the text wrap inside
 * the width left after the icon and spacer, instead of pushing the row wider.
 */
val NotificationPermissionTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Bell, contentDescription = null, modifier = Modifier.size(14.dp), tint = ZenvolixPalette.amber500)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Tap to allow Notifications for shade pairing input", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
}

/**
 * maxLines = 1 keeps this label on one line, because it shares a row with the unweighted Debugging
 * button, which takes its own natural width first.
 */
val PairViaNotificationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Bell, contentDescription = null, modifier = Modifier.size(15.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Pair via Notification", maxLines = 1, style = MaterialTheme.typography.labelMedium)
}

/**
 * These plain slots go inside clickable Boxes in the terminal header rather than inside button
 * rows, so each one carries its own padding to give a usable tap area.
 */
val CtrlCButtonContent: @Composable () -> Unit = {
    Text("^C", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = ZenvolixPalette.amber400, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/**
 * The tint is a fixed colour rather than a theme token, matching the fixed Zinc950 background of
 * the terminal panel that these icons sit on.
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

/**
 * The white icon is drawn on the brand-coloured 48dp circle in ShellScreen; the Box centres it
 * there.
 */
val ExecuteCommandIconContent: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(Lucide.Send, contentDescription = "Execute command", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}

/**
 * Explains why the notification route is offered as the recommended pairing path in the sheet.
 */
val PairingInfoTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = ZenvolixPalette.cyan500)
    Spacer(modifier = Modifier.width(10.dp))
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
    Spacer(modifier = Modifier.width(8.dp))
    Text("Pair via Notification (Recommended)", style = MaterialTheme.typography.labelMedium)
}

/**
 * The weighted Column lets the two lines of text use whatever width is left after the icon and
 * spacer.
 */
val OpenWirelessDebuggingTileContent: @Composable RowScope.() -> Unit = {
    Icon(Lucide.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(10.dp))
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Open Wireless Debugging", style = MaterialTheme.typography.titleSmall)
        Text("Enable Wireless debugging -> Pair with pairing code", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

val PairAndConnectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Pair & Connect", style = MaterialTheme.typography.labelLarge)
}

/**
 * The Terminal route: the ADB status with the pairing shortcuts, the shell transcript with its
 * Ctrl-C, copy and clear controls, recent commands, and the command line. The pair sheet opens from
 * the dock's "Pair Code" and runs mDNS discovery while it is up, so its ports fill in by themselves.
 */
@Composable
fun ShellScreen(
    viewModel: ShellViewModel,
    showPairSheet: Boolean,
    onDismissPairSheet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val tokens = LocalStudioTokens.current
    // Each collectAsState read recomposes the screen whenever its flow emits.
    val status by viewModel.status.collectAsState()
    val lines by viewModel.terminalLines.collectAsState()
    val shellActive by viewModel.isShellActive.collectAsState()
    val history by viewModel.commandHistory.collectAsState()
    val toast by viewModel.toastMessage.collectAsState()
    var command by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The effect restarts whenever the message value changes. A null value shows nothing, and
    // clearToast is called after each toast is shown.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }
    // Follows the newest output, as a terminal does.
    LaunchedEffect(lines.size) {
        // Because the key is the size and not the contents, only adding or removing entries
        // scrolls; an entry that changes in place does not. An empty list is skipped, because
        // lastIndex would be -1.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex)
    }
    // Both the keyboard Send action and the round send button use this. Blank or whitespace-only
    // input is ignored and left in the field. Anything else is sent exactly as typed and the field
    // is then cleared; for example, "ls " is sent with its trailing space.
    val submit = {
        if (command.isNotBlank()) {
            viewModel.runCommand(command)
            command = ""
        }
    }

    // The bottom padding keeps the command line clear of the dock, as the other routes' lists do.
    Column(
        modifier = modifier.fillMaxSize().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StudioCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudioStatusDot(
                    label = status.statusMessage,
                    tone = when (status.state) {
                        AdbConnectionState.CONNECTED -> StatusTone.SUCCESS
                        AdbConnectionState.ERROR -> StatusTone.ERROR
                        AdbConnectionState.DISCONNECTED -> StatusTone.NEUTRAL
                        else -> StatusTone.WARNING
                    },
                    modifier = Modifier.weight(1f),
                    pulse = status.state == AdbConnectionState.CONNECTED,
                )
                // The UID label is shown only when the status carries one.
                status.uidLabel?.let { Text(it, color = tokens.mutedText, style = MaterialTheme.typography.labelSmall) }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ZenvolixSecondaryButton(onClick = { startNotificationPairing(context) }, modifier = Modifier.weight(1f), content = PairViaNotificationButtonContent)
                // This opens Wireless Debugging settings directly, without starting the pairing
                // service or checking notification permission.
                ZenvolixSecondaryButton(onClick = { context.startActivity(PermissionMonitor.createWirelessDebuggingIntent()) }, content = DebuggingButtonContent)
            }
        }

        // weight(1f) gives the terminal all the vertical space left after the status card, the
        // history row and the command line, so the transcript shrinks when the history row
        // appears. clip comes before background so the fill takes the rounded corners.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(ZenvolixPalette.Zinc950)
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (shellActive) "adb shell" else "adb shell · idle",
                    modifier = Modifier.weight(1f),
                    color = ZenvolixPalette.Zinc400,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                )
                // The interrupt is sent whether or not the shell is active; onClickLabel names the
                // action for accessibility services.
                Box(Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Ctrl-C") { viewModel.sendInterrupt() }) { CtrlCButtonContent() }
                // exportTranscript is called at tap time, so the clipboard gets the transcript as
                // it is at that moment.
                Box(Modifier.clip(CircleShape).clickable { clipboard.setText(AnnotatedString(viewModel.exportTranscript())) }) { CopyOutputIconContent() }
                Box(Modifier.clip(CircleShape).clickable { viewModel.clearTerminal() }) { ClearTerminalIconContent() }
            }
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                // One read of the state, so the count, keys and rows all come from the same list.
                val shown = lines
                val entries = TerminalEntryItem(shown)
                items(
                    count = shown.size,
                    key = ItemKeyLookup({ entry: TerminalEntry -> entry.id }, shown),
                    contentType = ItemContentTypeLookup(NullContentType, shown),
                ) { index ->
                    with(entries) { TerminalEntryContent(index) }
                }
            }
        }

        if (history.isNotEmpty()) {
            // Newest first, each command once; a tap puts it back on the command line.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Example: a history of [ls, pwd, ls, top] becomes [top, ls, pwd, ls] when
                // reversed, then [top, ls, pwd] after distinct; take keeps at most eight. Tapping
                // a chip replaces the whole command line and does not run the command.
                items(history.asReversed().distinct().take(8)) { past ->
                    SuggestionChip(onClick = { command = past }, label = { Text(past, maxLines = 1, fontFamily = FontFamily.Monospace, fontSize = 11.sp) })
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // singleLine together with ImeAction.Send makes the keyboard's action key submit the
            // command rather than insert a newline.
            OutlinedTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Shell command", fontFamily = FontFamily.Monospace) },
                singleLine = true,
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
                shape = RoundedCornerShape(tokens.elementRadius),
            )
            Spacer(Modifier.width(8.dp))
            // clip comes before clickable, so the touch ripple follows the circle.
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(tokens.brand).clickable(onClick = submit),
                contentAlignment = Alignment.Center,
            ) { ExecuteCommandIconContent() }
        }
    }

    // The sheet is composed outside the Column, and its presence depends only on showPairSheet, so
    // the caller has to set the flag to false in onDismissPairSheet for the sheet to close.
    if (showPairSheet) ShellPairSheet(viewModel, onDismissPairSheet)
}

@Composable
private fun ShellPairSheet(viewModel: ShellViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val status by viewModel.status.collectAsState()
    val busy by viewModel.busyMessage.collectAsState()
    // These fields survive configuration changes. Their saved state is dropped when the sheet
    // leaves composition, so each opening starts with empty fields.
    var code by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, so the effect runs once each time the sheet appears. The value returned by
    // StopDiscoveryOnDispose is the effect's dispose result, and it runs when the sheet is
    // removed.
    DisposableEffect(Unit) {
        viewModel.startDiscovery()
        StopDiscoveryOnDispose(viewModel)
    }

    StudioBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Pair Wireless Debugging", style = MaterialTheme.typography.titleMedium)
            StudioNestedTile(content = PairingInfoTileContent)
            // The permission is checked during composition rather than observed, so this tile
            // changes only when something else recomposes the sheet.
            if (!PermissionMonitor.isNotificationsEnabled(context)) {
                StudioNestedTile(
                    onClick = { context.startActivity(PermissionMonitor.createNotificationSettingsIntent(context)) },
                    content = NotificationPermissionTileContent,
                )
            }
            // The sheet is dismissed even when notifications are off, in which case
            // startNotificationPairing has only opened notification settings.
            ZenvolixPrimaryButton(
                onClick = {
                    startNotificationPairing(context)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                content = RecommendedPairButtonContent,
            )
            StudioNestedTile(
                onClick = { context.startActivity(PermissionMonitor.createWirelessDebuggingIntent()) },
                content = OpenWirelessDebuggingTileContent,
            )
            StudioTextField(
                value = code,
                onValueChange = { code = it },
                label = "Pairing code",
                placeholder = "6-digit code",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Blank fields fall back to what discovery found (shown as placeholders).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1.4f)) {
                    // The placeholder only shows the discovered host; the field value stays blank
                    // unless the user types something.
                    StudioTextField(value = host, onValueChange = { host = it }, label = "Host", placeholder = status.host)
                }
                Box(Modifier.weight(1f)) {
                    StudioTextField(
                        value = port,
                        onValueChange = { port = it },
                        label = "Pairing port",
                        placeholder = status.discoveredPairingPort?.toString(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            }
            ZenvolixPrimaryButton(
                onClick = { viewModel.pairAndConnect(code, host.ifBlank { null }, port.toIntOrNull(), onSuccess = onDismiss) },
                modifier = Modifier.fillMaxWidth(),
                isLoading = busy != null,
                content = PairAndConnectButtonContent,
            )
        }
    }
}

/** The pairing notification can only take the code if notifications are allowed. */
private fun startNotificationPairing(context: Context) {
    // When notifications are off, only the settings screen opens and the function returns; the
    // service is not started, so the user has to tap again after allowing notifications.
    if (!PermissionMonitor.isNotificationsEnabled(context)) {
        context.startActivity(PermissionMonitor.createNotificationSettingsIntent(context))
        return
    }
    // The service is started before Wireless Debugging settings are opened.
    AdbPairingService.start(context)
    context.startActivity(PermissionMonitor.createWirelessDebuggingIntent())
}
