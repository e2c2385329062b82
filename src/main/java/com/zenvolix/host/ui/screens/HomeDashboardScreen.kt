/*
 * Renders the home dashboard as a vertically scrolling list of four sections, each wrapped in
 * StaggeredEntrance with indexes 0 to 3: a hero card with ADB, device and permission status, a
 * horizontal strip of telemetry cards, a two-column grid of enabled optional modules, and an
 * access card. Every displayed value comes from a MainViewModel flow collected with
 * collectAsState, so any emission recomposes the affected parts. Nothing here changes state: each
 * tap only passes a StudioRoute to onNavigate. TelemetryMiniCard and QuickModuleCard are private
 * card layouts used only by the strip and the grid.
 */
package com.zenvolix.host.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StudioAnimatedMetric
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.composables.icons.lucide.BatteryCharging
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.HardDrive
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Volume2
import com.composables.icons.lucide.Wifi
import java.util.Locale

/**
 * Reads eleven flows up front and derives activeModules once per recomposition. All navigation is
 * delegated to onNavigate, so the caller decides what a route change does.
 */
@Composable
fun HomeDashboardScreen(
    viewModel: MainViewModel,
    onNavigate: (StudioRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalStudioTokens.current
    // Holds module id strings. The telemetry strip and shell tile test it against the literals
    // "shell", "battery", "files", "audio" and "wifi_share", and the grid tests it against each
    // route's moduleId, so an id spelled differently anywhere is treated as disabled.
    val enabledModules by viewModel.enabledModules.collectAsState()
    val permissions by viewModel.permissions.collectAsState()
    val adbStatus by viewModel.adbStatus.collectAsState()
    val battery by viewModel.liveBattery.collectAsState()
    val storage by viewModel.storageSnapshot.collectAsState()
    val wifiRunning by viewModel.wifiShareRunning.collectAsState()
    val audioRunning by viewModel.audioServiceRunning.collectAsState()
    val deviceName by viewModel.deviceName.collectAsState()
    val deviceId by viewModel.deviceId.collectAsState()
    val socketState by viewModel.socketState.collectAsState()
    val sessionState by viewModel.sessionState.collectAsState()

    // filter keeps the order of StudioRoute.optionalModules, so grid order follows that list and
    // not the order ids were enabled. With no enabled modules the list is empty and the grid
    // section draws an empty Column.
    val activeModules = StudioRoute.optionalModules.filter { it.moduleId in enabledModules }

    // The 104 dp bottom padding leaves room below the last card, and spacedBy puts 14 dp between
    // the four items.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The hero card is item index 0, so it enters first.
        item {
            StaggeredEntrance(index = 0) {
                StudioHeroCard(accentColor = tokens.brand) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label and the tone both use the same CONNECTED check, so they always
                        // agree. Every other AdbConnectionState shows the accent "Workspace
                        // Active" state.
                        StudioStatusDot(
                            label = if (adbStatus.state == AdbConnectionState.CONNECTED) "ADB UID 2000" else "Workspace Active",
                            tone = if (adbStatus.state == AdbConnectionState.CONNECTED) StatusTone.SUCCESS else StatusTone.ACCENT,
                        )
                        // ifBlank replaces both an empty id and a whitespace-only id with the
                        // literal fallback. Monospace keeps the id's characters evenly spaced.
                        Text(
                            text = deviceId.ifBlank { "nexora-device" },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // Unlike deviceId, the name has no blank fallback and is shown exactly as
                    // emitted.
                    Text(
                        text = deviceName,
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Both tiles use weight(1f), so they split the row width equally after the 10
                    // dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The tile's destination depends on enabledModules, but its status text
                        // depends only on adbStatus.
                        StudioNestedTile(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(12.dp),
                            onClick = {
                                // Open the shell when that module is enabled, otherwise fall back to access settings.
                                if ("shell" in enabledModules) onNavigate(StudioRoute.SHELL)
                                else onNavigate(StudioRoute.ACCESS)
                            },
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    "ADB Bridge",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                // This repeats the hero header's CONNECTED test, but a
                                // disconnected bridge shows NEUTRAL here instead of ACCENT.
                                StudioStatusDot(
                                    label = if (adbStatus.state == AdbConnectionState.CONNECTED) "Connected" else "Standby",
                                    tone = if (adbStatus.state == AdbConnectionState.CONNECTED) StatusTone.SUCCESS else StatusTone.NEUTRAL,
                                )
                            }
                        }

                        StudioNestedTile(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(12.dp),
                            onClick = { onNavigate(StudioRoute.ACCESS) },
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    "Permissions",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                // The count is shown over a fixed literal 5, so a grantedCount of
                                // 3 reads "3/5 Ready". The tone comes from allGranted rather than
                                // from the count, and pulse is switched off for this dot.
                                StudioStatusDot(
                                    label = "${permissions.grantedCount}/5 Ready",
                                    tone = if (permissions.allGranted) StatusTone.SUCCESS else StatusTone.WARNING,
                                    pulse = false,
                                )
                            }
                        }
                    }
                }
            }
        }

        item {
            StaggeredEntrance(index = 1) {
                // Each card is emitted only when its module id is enabled. Order is fixed as
                // battery, storage, audio, Wi-Fi share, and the row is empty when none of the four
                // are enabled.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if ("battery" in enabledModules) {
                        item {
                            // While charging, the subtitle shows wattage to one decimal place, so
                            // 12.34 becomes "+12.3W". Otherwise it shows temperature cut by toInt,
                            // which truncates, so 36.8 becomes "36°C". Locale.US keeps the decimal
                            // point a period whatever the device locale.
                            TelemetryMiniCard(
                                title = "Battery",
                                value = "${battery.batteryPercent}%",
                                sub = if (battery.isCharging) {
                                    "+${String.format(Locale.US, "%.1f", battery.wattage)}W"
                                } else {
                                    "${battery.temperatureCelsius.toInt()}°C"
                                },
                                icon = Lucide.BatteryCharging,
                                tint = ZenvolixPalette.emerald500,
                                onClick = { onNavigate(StudioRoute.BATTERY) },
                            )
                        }
                    }

                    if ("files" in enabledModules) {
                        item {
                            // %.0f rounds to a whole number, so freeGb 12.6 shows "13 GB". The
                            // subtitle formats totalGb the same way.
                            TelemetryMiniCard(
                                title = "Storage",
                                value = "${String.format(Locale.US, "%.0f", storage.freeGb)} GB",
                                sub = "of ${String.format(Locale.US, "%.0f", storage.totalGb)} GB free",
                                icon = Lucide.HardDrive,
                                tint = ZenvolixPalette.amber500,
                                onClick = { onNavigate(StudioRoute.FILES) },
                            )
                        }
                    }

                    if ("audio" in enabledModules) {
                        item {
                            // This card reflects only the audioRunning boolean and shows no live
                            // audio values.
                            TelemetryMiniCard(
                                title = "Audio",
                                value = if (audioRunning) "Locked" else "Auto",
                                sub = if (audioRunning) "Route active" else "System default",
                                icon = Lucide.Volume2,
                                tint = Color(0xFFEC4899),
                                onClick = { onNavigate(StudioRoute.AUDIO) },
                            )
                        }
                    }

                    if ("wifi_share" in enabledModules) {
                        item {
                            // Like the audio card, value and subtitle switch together on a single
                            // boolean.
                            TelemetryMiniCard(
                                title = "Wi-Fi Share",
                                value = if (wifiRunning) "Live" else "Off",
                                sub = if (wifiRunning) "HTTP active" else "Tap to host",
                                icon = Lucide.Wifi,
                                tint = ZenvolixPalette.cyan500,
                                onClick = { onNavigate(StudioRoute.WIFI_SHARE) },
                            )
                        }
                    }
                }
            }
        }

        item {
            StaggeredEntrance(index = 2) {
                // Two module cards per row.
                val rows = activeModules.chunked(2)
                // chunked(2) splits the modules into rows of two, so five active modules give rows
                // of 2, 2 and 1.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    rows.forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Only the ZENVOLIX and SHELL routes get a live badge. Every other
                            // route shows its static subtitle.
                            rowItems.forEach { route ->
                                val badge = when (route) {
                                    // Streaming is checked first, so a streaming session shows
                                    // "Streaming" even while the socket is Registered. "Online"
                                    // needs the Registered state and no active stream.
                                    StudioRoute.ZENVOLIX ->
                                        if (sessionState is HostSessionState.Streaming) "Streaming"
                                        else if (socketState is SocketConnectionState.Registered) "Online"
                                        else "Host"
                                    // This uses the same CONNECTED test as the hero card. Any
                                    // other state falls back to the plain "ADB" label.
                                    StudioRoute.SHELL ->
                                        if (adbStatus.state == AdbConnectionState.CONNECTED) "Connected" else "ADB"
                                    else -> route.subtitle
                                }
                                // weight(1f) is passed in from here because the weight modifier is
                                // only available inside this Row's scope.
                                QuickModuleCard(
                                    modifier = Modifier.weight(1f),
                                    title = route.label,
                                    badge = badge,
                                    icon = route.icon,
                                    tint = Color(route.tintHex),
                                    onClick = { onNavigate(route) },
                                )
                            }
                            // Keep a lone card at half width.
                            if (rowItems.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        item {
            StaggeredEntrance(index = 3) {
                // The whole card is clickable and opens ACCESS, the same destination as the
                // Permissions tile.
                StudioSurfaceCard(onClick = { onNavigate(StudioRoute.ACCESS) }) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The icon colour follows only writeSecureSettingsGranted, so it can turn
                        // emerald while other permissions are still missing and the hero tile
                        // shows WARNING.
                        StudioIconTile(
                            icon = Lucide.ShieldCheck,
                            tint = if (permissions.writeSecureSettingsGranted) ZenvolixPalette.emerald500 else ZenvolixPalette.amber500,
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                "Access & Privileges",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                if (permissions.writeSecureSettingsGranted) "WRITE_SECURE_SETTINGS active"
                                else "Manage permissions & ADB self-grant",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // contentDescription is null because the chevron is decoration, and the
                        // tap is handled by the card's onClick.
                        Icon(
                            imageVector = Lucide.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The fixed 146 dp width makes every card in the horizontal strip the same size whatever its text.
 * It passes the same two positional dp values to StudioSurfaceCard as QuickModuleCard.
 */
@Composable
private fun TelemetryMiniCard(
    title: String,
    value: String,
    sub: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
) {
    StudioSurfaceCard(
        modifier = Modifier.width(146.dp),
        22.dp,
        14.dp,
        onClick = onClick,
    ) {
        // SpaceBetween pushes the title to the start and the 28 dp icon tile to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            StudioIconTile(
                icon = icon,
                tint = tint,
                size = 28.dp,
                iconSize = 14.dp,
                cornerRadius = 9.dp,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The value arrives already formatted as a string, for example "85%" or "Live", and
        // StudioAnimatedMetric receives that text as it is.
        StudioAnimatedMetric(value, MaterialTheme.typography.titleLarge)
        // maxLines and ellipsis keep a long subtitle from making this card taller than its
        // neighbours in the strip.
        Text(
            sub,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Unlike TelemetryMiniCard, this card has no fixed width. The caller's modifier, which carries the
 * grid's weight, decides how wide it is.
 */
@Composable
private fun QuickModuleCard(
    title: String,
    badge: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StudioSurfaceCard(
        modifier = modifier,
        22.dp,
        14.dp,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 38 dp tile is larger than the telemetry card's 28 dp tile, and the icon and
            // corner sizes are scaled up with it.
            StudioIconTile(
                icon = icon,
                tint = tint,
                size = 38.dp,
                iconSize = 18.dp,
                cornerRadius = 12.dp,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text column the width left after the icon and spacer, so long
            // titles and badges are ellipsized instead of pushing past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge is the string chosen in the grid loop, either a live status word or
                // the route subtitle.
                Text(
                    badge,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
