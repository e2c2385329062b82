package com.zenvolix.host.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
//[awaits explore] import com.zenvolix.host.features.explore.ExploreIndex
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioSearchBar
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.LayoutGrid
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Terminal
import androidx.compose.foundation.layout.RowScope
//[awaits explore] import com.zenvolix.host.features.explore.AppSummary
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ChevronRight
//[awaits explore] import com.zenvolix.host.features.explore.ComponentEntry
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioStatusDot
import com.composables.icons.lucide.Compass

@Composable
fun ModuleSwitcherSheet(
    currentRoute: StudioRoute,
    enabledModules: Set<String>,
    onSelectRoute: (StudioRoute) -> Unit,
    onManageModules: () -> Unit,
    onDismiss: () -> Unit,
) {
    val tokens = LocalStudioTokens.current
    // HOST and ACCESS always come first, followed by enabled optional modules in the order
    // optionalModules declares them. The list is rebuilt only when enabledModules changes.
    val modules = remember(enabledModules) {
        listOf(StudioRoute.HOST, StudioRoute.ACCESS) +
            StudioRoute.optionalModules.filter { it.moduleId in enabledModules }
    }
    StudioBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Modules", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    // HOST and ACCESS are always present and not counted as tools
                    Text("${modules.size - 2} active tools", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                ZenvolixSecondaryButton(
                    onClick = { onDismiss(); onManageModules() },
                    height = 38.dp,
                ) {
                    Icon(
                        Lucide.LayoutGrid,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Text("Manage")
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tiles are laid out two per row. For example, five modules give rows of 2, 2 and
                // 1, and the last row is padded by the spacer below.
                modules.chunked(2).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { route ->
                            val selected = route == currentRoute
                            StudioNestedTile(
                                modifier = Modifier.weight(1f),
                                active = selected,
                                onClick = {
                                    onSelectRoute(route)
                                    onDismiss()
                                },
                                contentPadding = PaddingValues(12.dp),
                            ) {
                                StudioIconTile(
                                    icon = route.icon,
                                    tint = Color(route.tintHex),
                                    size = 36.dp,
                                    iconSize = 17.dp,
                                    cornerRadius = 11.dp,
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        route.label,
                                        color = if (selected) tokens.brandBright else MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Text(
                                        route.subtitle,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        // Keeps a lone tile at half width
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
fun SpotlightCommandSheet(
//[awaits explore]     exploreIndex: ExploreIndex,
    enabledModules: Set<String>,
    onNavigate: (StudioRoute) -> Unit,
    onRunShellCommand: (String) -> Unit,
//[awaits explore]     onLaunchApp: (String) -> Unit,
//[awaits explore]     onLaunchActivity: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Trimmed and lowercased once here. Every match below lowercases both sides, so matching
    // ignores case.
    val normalized = query.trim().lowercase()
    val availableModules = remember(enabledModules) {
        // SETTINGS is searchable here but is not offered in the module switcher grid.
        listOf(StudioRoute.HOST, StudioRoute.ACCESS, StudioRoute.SETTINGS) +
            StudioRoute.optionalModules.filter { it.moduleId in enabledModules }
    }
    // Recomputed only when the normalized query or the module set changes. Edits that differ only
    // in case or surrounding spaces reuse the previous result.
    val matchingModules = remember(normalized, availableModules) {
        // An empty query lists every available module, so the Tools section is never empty while
        // the query is blank.
        if (normalized.isEmpty()) availableModules
        else availableModules.filter {
            it.label.lowercase().contains(normalized) ||
                it.subtitle.lowercase().contains(normalized)
        }
    }
//[awaits explore]     val matchingApps = remember(normalized, exploreIndex) {
//[awaits explore]         // Queries shorter than two characters list no apps or activities at all. Module matching
//[awaits explore]         // still applies from the first character.
//[awaits explore]         if (normalized.length < 2) emptyList()
//[awaits explore]         else exploreIndex.apps.filter {
//[awaits explore]             it.name.lowercase().contains(normalized) ||
//[awaits explore]                 it.packageName.lowercase().contains(normalized)
//[awaits explore]         }.take(6)
//[awaits explore]     }
//[awaits explore]     val matchingActivities = remember(normalized, exploreIndex) {
//[awaits explore]         if (normalized.length < 2) emptyList()
//[awaits explore]         else exploreIndex.activities.filter {
//[awaits explore]             it.shortName.lowercase().contains(normalized) ||
//[awaits explore]                 it.appName.lowercase().contains(normalized)
//[awaits explore]         }.take(8)
//[awaits explore]     }

    StudioBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Quick Spotlight", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            StudioSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Search apps, activities, modules, or `> cmd`",
            )

            if (normalized.startsWith(">") || normalized.startsWith("$") || normalized.startsWith("adb ")) {
                // The prefix is stripped from the trimmed raw query rather than from normalized,
                // so the command keeps its original letter case. For example, "> ls -la" becomes
                // "ls -la" and "$ pm list packages" becomes "pm list packages". "adb " is matched
                // in any case, as detection does, so "ADB ls" runs "ls".
                val cleanCmd = query.trim().removePrefix(">").removePrefix("$")
                    .let { if (it.startsWith("adb ", ignoreCase = true)) it.drop(4) else it }.trim()
                // A bare prefix such as ">" or "adb " strips down to an empty string, and then no
                // run tile is shown.
                if (cleanCmd.isNotEmpty()) {
                    StudioNestedTile(
                        active = true,
                        onClick = { 
                            onRunShellCommand(cleanCmd)
                            onNavigate(StudioRoute.SHELL)
                            onDismiss()
                        },
                    ) {
                        StudioIconTile(icon = Lucide.Terminal, tint = ZenvolixPalette.indigo500)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Run in ADB Terminal", style = MaterialTheme.typography.titleSmall)
                            Text(cleanCmd, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                        }
                        Icon(Lucide.Play, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }

            // The fixed height bounds the lazy list, so longer results scroll inside it instead of
            // growing the sheet.
            LazyColumn(
                modifier = Modifier.height(340.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Sections appear in a fixed order: apps, then activities, then tools. Empty app
                // and activity sections are left out together with their headers.
//[awaits explore]                 if (matchingApps.isNotEmpty()) {
//[awaits explore]                     item { Text("Apps", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) }
//[awaits explore]                     // Keys must be unique across the whole list. The "app_" and "act_" prefixes
//[awaits explore]                     // keep app and activity keys apart even when they share a package name.
//[awaits explore]                     items(matchingApps, key = { "app_${it.packageName}" }) { app ->
//[awaits explore]                         StudioNestedTile(onClick = LaunchAppAction(onLaunchApp, app, onDismiss)) { AppTileContent(app)(this) }
//[awaits explore]                     }
//[awaits explore]                 }

//[awaits explore]                 if (matchingActivities.isNotEmpty()) {
//[awaits explore]                     item { Text("Activities", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)) }
//[awaits explore]                     // The activity key joins the package and class names, so two activities of one
//[awaits explore]                     // app stay distinct.
//[awaits explore]                     items(matchingActivities, key = { "act_${it.packageName}_${it.className}" }) { act ->
//[awaits explore]                         StudioNestedTile(onClick = LaunchActivityAction(onLaunchActivity, act, onDismiss)) { ActivityTileContent(act)(this) }
//[awaits explore]                     }
//[awaits explore]                 }

                // The Tools header is always emitted, even when no module matches the query.
                item { Text("Tools", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)) }
                items(matchingModules, key = { it.route }) { route ->
                    StudioNestedTile(onClick = NavigateToolAction(onNavigate, route, onDismiss)) {
                        StudioIconTile(icon = route.icon, tint = Color(route.tintHex))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(route.label, style = MaterialTheme.typography.titleSmall)
                            Text(route.subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row content for an app tile. The RowScope receiver arrives as the scope parameter (Kotlin takes
 * no extension function type as a supertype, so the tile calls it as AppTileContent(app)(this)).
 */
//[awaits explore] private class AppTileContent(
//[awaits explore]     private val app: AppSummary,
//[awaits explore] ) {
//[awaits explore]     @Composable
//[awaits explore]     operator fun invoke(scope: RowScope) {
//[awaits explore]         StudioIconTile(
//[awaits explore]             icon = Lucide.Activity,
//[awaits explore]             tint = ZenvolixPalette.cyan500,
//[awaits explore]             size = 34.dp,
//[awaits explore]             iconSize = 16.dp,
//[awaits explore]         )
//[awaits explore]         Spacer(Modifier.width(10.dp))
//[awaits explore]         // weight needs RowScope, hence with(scope). The column takes the leftover width, so the
//[awaits explore]         // chevron stays at the row's end.
//[awaits explore]         Column(with(scope) { Modifier.weight(1f) }) {
//[awaits explore]             // Name and package are each held to one line with an ellipsis, so long values don't
//[awaits explore]             // grow the tile.
//[awaits explore]             Text(
//[awaits explore]                 app.name,
//[awaits explore]                 style = MaterialTheme.typography.titleSmall,
//[awaits explore]                 maxLines = 1,
//[awaits explore]                 overflow = TextOverflow.Ellipsis,
//[awaits explore]             )
//[awaits explore]             Text(
//[awaits explore]                 app.packageName,
//[awaits explore]                 style = MaterialTheme.typography.labelSmall,
//[awaits explore]                 maxLines = 1,
//[awaits explore]                 overflow = TextOverflow.Ellipsis,
//[awaits explore]                 color = MaterialTheme.colorScheme.onSurfaceVariant,
//[awaits explore]             )
//[awaits explore]         }
//[awaits explore]         // The chevron is decorative, so a null description keeps screen readers from announcing
//[awaits explore]         // it.
//[awaits explore]         Icon(
//[awaits explore]             imageVector = Lucide.ChevronRight,
//[awaits explore]             contentDescription = null,
//[awaits explore]             modifier = Modifier.size(15.dp),
//[awaits explore]             tint = MaterialTheme.colorScheme.onSurfaceVariant,
//[awaits explore]         )
//[awaits explore]     }
//[awaits explore] }

/**
 * Row content for an activity tile, laid out like the app tile but with a status dot in place of a
 * chevron.
 */
//[awaits explore] private class ActivityTileContent(
//[awaits explore]     private val act: ComponentEntry,
//[awaits explore] ) {
//[awaits explore]     @Composable
//[awaits explore]     operator fun invoke(scope: RowScope) {
//[awaits explore]         StudioIconTile(
//[awaits explore]             icon = Lucide.Compass,
//[awaits explore]             tint = ZenvolixPalette.amber500,
//[awaits explore]             size = 34.dp,
//[awaits explore]             iconSize = 16.dp,
//[awaits explore]         )
//[awaits explore]         Spacer(Modifier.width(10.dp))
//[awaits explore]         // weight needs RowScope, hence with(scope). The column fills the width between the icon
//[awaits explore]         // and the status dot.
//[awaits explore]         Column(with(scope) { Modifier.weight(1f) }) {
//[awaits explore]             // The short name comes first and the owning app's name second. Both are clipped to one
//[awaits explore]             // line.
//[awaits explore]             Text(
//[awaits explore]                 act.shortName,
//[awaits explore]                 style = MaterialTheme.typography.titleSmall,
//[awaits explore]                 maxLines = 1,
//[awaits explore]                 overflow = TextOverflow.Ellipsis,
//[awaits explore]             )
//[awaits explore]             Text(
//[awaits explore]                 act.appName,
//[awaits explore]                 style = MaterialTheme.typography.labelSmall,
//[awaits explore]                 maxLines = 1,
//[awaits explore]                 overflow = TextOverflow.Ellipsis,
//[awaits explore]                 color = MaterialTheme.colorScheme.onSurfaceVariant,
//[awaits explore]             )
//[awaits explore]         }
//[awaits explore]         // Exported activities can be opened directly; others need ADB
//[awaits explore]         StudioStatusDot(
//[awaits explore]             label = if (act.exported) "Open" else "ADB",
//[awaits explore]             tone = if (act.exported) StatusTone.SUCCESS else StatusTone.WARNING,
//[awaits explore]             pulse = false,
//[awaits explore]         )
//[awaits explore]     }
//[awaits explore] }

/**
 * Click handler that launches the app by package name first, then dismisses.
 */
//[awaits explore] private class LaunchAppAction(
//[awaits explore]     private val onLaunchApp: (String) -> Unit,
//[awaits explore]     private val app: AppSummary,
//[awaits explore]     private val onDismiss: () -> Unit,
//[awaits explore] ) : () -> Unit {
//[awaits explore]     override fun invoke() {
//[awaits explore]         onLaunchApp(app.packageName)
//[awaits explore]         onDismiss()
//[awaits explore]     }
//[awaits explore] }

/**
 * Launches by package and class name first, then dismisses.
 */
//[awaits explore] private class LaunchActivityAction(
//[awaits explore]     private val onLaunchActivity: (String, String) -> Unit,
//[awaits explore]     private val act: ComponentEntry,
//[awaits explore]     private val onDismiss: () -> Unit,
//[awaits explore] ) : () -> Unit {
//[awaits explore]     override fun invoke() {
//[awaits explore]         onLaunchActivity(act.packageName, act.className)
//[awaits explore]         onDismiss()
//[awaits explore]     }
//[awaits explore] }

/**
 * Navigates to the chosen tool route first, then dismisses.
 */
private class NavigateToolAction(
    private val onNavigate: (StudioRoute) -> Unit,
    private val tool: StudioRoute,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(tool)
        onDismiss()
    }
}
