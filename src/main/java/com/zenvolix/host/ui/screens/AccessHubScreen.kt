package com.zenvolix.host.ui.screens

import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioPullToRefreshBox
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioWavyProgressBar
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.composables.icons.lucide.Accessibility
import com.composables.icons.lucide.BatteryCharging
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.Keyboard
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ShieldCheck

/**
 * Shows the permission checklist and privileged-ADB controls. The default onRefresh re-reads
 * permissions and is remembered per viewModel so pull-to-refresh keeps a stable callback. Callers
 * can pass isRefreshing and onRefresh to drive the indicator themselves.
 */
@Composable
fun AccessHubScreen(
    viewModel: MainViewModel,
    onGrantSelfAdb: () -> Unit,
    onOpenTerminal: () -> Unit,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = remember(viewModel) { { viewModel.refreshPermissions() } },
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val tokens = LocalStudioTokens.current
    val permissions by viewModel.permissions.collectAsState()
    val adbStatus by viewModel.adbStatus.collectAsState()
    val autoToggleA11y by viewModel.autoToggleAccessibility.collectAsState()
    val autoSwitchIme by viewModel.autoSwitchIme.collectAsState()

    // The result is ignored on purpose. Permissions are re-read whether the user allows or denies,
    // so the row reflects the real outcome.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshPermissions() }

    // Granted permissions plus all-files access
    val totalSteps = 6
    // Adds one step for all-files access on top of grantedCount, per the comment above. For
    // example, 4 granted plus all-files access gives 5, and the header reads "5 of 6 capabilities
    // ready".
    val grantedSteps = permissions.grantedCount + if (permissions.allFilesAccessEnabled) 1 else 0
    // Converts to a float before dividing so the result isn't truncated to 0 by integer division:
    // 5 / 6 gives about 0.83. coerceIn keeps the bar within 0..1 even if the sum ever differs from
    // totalSteps.
    val progress = (grantedSteps.toFloat() / totalSteps).coerceIn(0f, 1f)

    StudioPullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                StaggeredEntrance(index = 0) {
                    StudioHeroCard(
                        accentColor = if (permissions.allGranted && permissions.allFilesAccessEnabled) {
                            ZenvolixPalette.emerald500
                        } else ZenvolixPalette.amber500,
                    ) {
                        // ───  Header Status Row ───
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The tone is SUCCESS only when grantedSteps equals totalSteps
                            // exactly. Any other count shows WARNING.
                            StudioStatusDot(
                                label = "$grantedSteps of $totalSteps capabilities ready",
                                tone = if (grantedSteps == totalSteps) StatusTone.SUCCESS else StatusTone.WARNING,
                                pulse = false,
                            )
                            // The "Elevated" badge is tied to WRITE_SECURE_SETTINGS alone,
                            // independent of the step count.
                            if (permissions.writeSecureSettingsGranted) {
                                StudioStatusDot(
                                    label = "Elevated",
                                    tone = StatusTone.ACCENT,
                                    pulse = false,
                                )
                            }
                        }

                        Spacer(Modifier.height(10.dp))

                        Text("Access & Permissions", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(
                            "Granting returns automatically as soon as you toggle it in Settings.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        Spacer(Modifier.height(12.dp))
                        // Animation runs only while steps remain and stops once every step is
                        // granted.
                        StudioWavyProgressBar(
                            progress = progress,
                            isActive = grantedSteps < totalSteps,
                            steps = totalSteps,
                        )
                    }
                }
            }

            // ═══════════════════════════ BUILT-IN ADB SUPER GRANT CARD ══════════════════
            item {
                StaggeredEntrance(index = 1) {
                    StudioSurfaceCard {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StudioIconTile(
                                icon = Lucide.ShieldCheck,
                                tint = if (permissions.writeSecureSettingsGranted) {
                                    ZenvolixPalette.emerald500
                                } else {
                                    ZenvolixPalette.indigo500
                                },
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Built-in ADB Privileges", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                // Checked in priority order: an existing grant wins over the
                                // connection state. So a device that holds the permission shows it
                                // as active even with ADB disconnected.
                                Text(
                                    text = if (permissions.writeSecureSettingsGranted) {
                                        "WRITE_SECURE_SETTINGS active"
                                    } else if (adbStatus.state == AdbConnectionState.CONNECTED) {
                                        "ADB ready · tap Self-Grant"
                                    } else {
                                        "Pair Wireless ADB once to unlock zero-Shizuku control"
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Which button appears depends only on the ADB connection, not on
                            // whether the grant is already held. When connected, the same action
                            // is offered again as a re-grant.
                            if (adbStatus.state == AdbConnectionState.CONNECTED) {
                                ZenvolixPrimaryButton(
                                    onClick = onGrantSelfAdb,
                                    modifier = Modifier.weight(1f),
                                    height = 40.dp,
                                ) {
                                    Text(
                                        if (permissions.writeSecureSettingsGranted) "Re-Grant Privileges" else "Self-Grant Now",
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            } else {
                                ZenvolixSecondaryButton(
                                    onClick = onOpenTerminal,
                                    modifier = Modifier.weight(1f),
                                    height = 40.dp,
                                    content = {
                                        Text("Open Terminal ADB", style = MaterialTheme.typography.labelMedium)
                                    }
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        // ───  Auto Toggles ─────
                        StudioNestedTile(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("GPay-Safe Auto Accessibility", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "Enable during Zenvolix session, disable when idle",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Switch(
                                checked = autoToggleA11y,
                                onCheckedChange = remember(viewModel) { { checked: Boolean -> viewModel.setAutoToggleAccessibility(checked) } },
                                colors = SwitchDefaults.colors(checkedTrackColor = tokens.brand),
                            )
                        }

                        Spacer(Modifier.height(8.dp))
                        StudioNestedTile(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Auto-Switch Remote Keyboard", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "Restores your keyboard right when session ends",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Switch(
                                checked = autoSwitchIme,
                                onCheckedChange = remember(viewModel) { { checked: Boolean -> viewModel.setAutoSwitchIme(checked) } },
                                colors = SwitchDefaults.colors(checkedTrackColor = tokens.brand),
                            )
                        }
                    }
                }
            }

            // ═══════════════════════════ INDIVIDUAL PERMISSIONS LIST ═════════════════════
            item {
                StaggeredEntrance(index = 2) {
                    StudioSurfaceCard {
                        Text("System Permissions", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            AccessPermissionRow(
                                title = "Notifications",
                                subtitle = "Foreground status, ADB pairing & battery alerts",
                                icon = Lucide.Bell,
                                tint = ZenvolixPalette.cyan500,
                                granted = permissions.notificationsEnabled,
                                onClick = remember(context, notificationPermissionLauncher, viewModel) {
                                    {
                                        // The POST_NOTIFICATIONS runtime permission exists only
                                        // from API 33 (TIRAMISU), so the system dialog is used
                                        // only there and only while it is not yet granted. On
                                        // older releases, or once the permission is granted, the
                                        // user is sent to the notification settings screen
                                        // instead.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                            ContextCompat.checkSelfPermission(
                                                context,
                                                android.Manifest.permission.POST_NOTIFICATIONS,
                                            ) != PackageManager.PERMISSION_GRANTED
                                        ) {
                                            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                        } else {
                                            // The watch is started before the settings activity is
                                            // launched, so it is already in place while the user
                                            // is away. This matches the header's promise that
                                            // granting returns automatically.
                                            viewModel.watchPermissionAndReturn(PermissionType.NOTIFICATIONS)
                                            context.startActivity(PermissionMonitor.createNotificationSettingsIntent(context))
                                        }
                                    }
                                },
                            )
                            AccessPermissionRow(
                                title = "All Files Access",
                                subtitle = "Browse, edit, zip & share files in internal storage",
                                icon = Lucide.Folder,
                                tint = ZenvolixPalette.amber500,
                                granted = permissions.allFilesAccessEnabled,
                                onClick = remember(viewModel, context) {
                                    {
                                        viewModel.watchPermissionAndReturn(PermissionType.STORAGE)
                                        context.startActivity(PermissionMonitor.createAllFilesAccessIntent(context))
                                    }
                                },
                            )
                            AccessPermissionRow(
                                title = "Display Over Other Apps",
                                subtitle = "Allows Zenvolix prompt & floating controls",
                                icon = Lucide.Layers,
                                tint = ZenvolixPalette.indigo500,
                                granted = permissions.overlayEnabled,
                                onClick = remember(viewModel, context) {
                                    {
                                        viewModel.watchPermissionAndReturn(PermissionType.OVERLAY)
                                        context.startActivity(PermissionMonitor.createOverlaySettingsIntent(context))
                                    }
                                },
                            )
                            AccessPermissionRow(
                                title = "Unrestricted Battery",
                                subtitle = "Prevents OEM kill during streams & alerts",
                                icon = Lucide.BatteryCharging,
                                tint = ZenvolixPalette.emerald500,
                                granted = permissions.batteryUnrestricted,
                                onClick = remember(viewModel, context) {
                                    {
                                        viewModel.watchPermissionAndReturn(PermissionType.BATTERY)
                                        context.startActivity(PermissionMonitor.createBatteryOptimizationIntent(context))
                                    }
                                },
                            )
                            AccessPermissionRow(
                                title = "Accessibility Service",
                                subtitle = "Touch, scroll & global gesture injection for Zenvolix",
                                icon = Lucide.Accessibility,
                                tint = Color(0xFFEC4899),
                                granted = permissions.accessibilityEnabled,
                                onClick = remember(permissions, viewModel, context) {
                                    {
                                        // The direct toggle is used only when
                                        // WRITE_SECURE_SETTINGS is held. Without it, the user has
                                        // to switch the service in system Settings.
                                        if (permissions.writeSecureSettingsGranted) {
                                            // Requests the opposite of the current state, so one
                                            // tap both enables and disables. The return value
                                            // reports whether the direct change succeeded.
                                            val success = viewModel.toggleLocalAccessibilityDirect(!permissions.accessibilityEnabled)
                                            // On failure only a toast is shown from this branch,
                                            // and the permission state is left to the next
                                            // refresh.
                                            if (!success) {
                                                Toast.makeText(context, "Opening Accessibility settings", Toast.LENGTH_SHORT).show()
                                            }
                                        } else {
                                            viewModel.watchPermissionAndReturn(PermissionType.ACCESSIBILITY)
                                            context.startActivity(PermissionMonitor.createAccessibilitySettingsIntent())
                                        }
                                    }
                                },
                            )
                            AccessPermissionRow(
                                title = "Remote Keyboard IME",
                                subtitle = "Direct desktop-to-phone keystroke typing",
                                icon = Lucide.Keyboard,
                                tint = ZenvolixPalette.cyan500,
                                granted = permissions.keyboardEnabled,
                                onClick = remember(viewModel, context) {
                                    {
                                        viewModel.watchPermissionAndReturn(PermissionType.KEYBOARD)
                                        context.startActivity(PermissionMonitor.createKeyboardSettingsIntent())
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One clickable permission row. The tile stays clickable when granted, so the user can reopen the
 * related settings screen. A granted row is drawn tonal and labelled "Ready"; otherwise it shows
 * "Grant" with a warning tone.
 */
@Composable
private fun AccessPermissionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color,
    granted: Boolean,
    onClick: () -> Unit,
) {
    StudioNestedTile(
        active = granted,
        onClick = onClick,
    ) {
        StudioIconTile(
            icon = icon,
            tint = tint,
            size = 36.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        StudioStatusDot(
            label = if (granted) "Ready" else "Grant",
            tone = if (granted) StatusTone.SUCCESS else StatusTone.WARNING,
            pulse = false,
        )
        Spacer(Modifier.width(4.dp))
        // The content description is null because the chevron only hints that the row is tappable.
        // The title and status label carry the meaning.
        Icon(Lucide.ChevronRight, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
