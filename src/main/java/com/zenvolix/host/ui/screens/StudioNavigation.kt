/*
 * Builds two bottom sheets for moving around the studio: a two-column grid for switching between
 * modules, and a spotlight search that matches tools, installed apps and activities, or runs a
 * typed shell command. Both sheets build their route list from HOST and ACCESS plus the optional
 * routes whose moduleId is in enabledModules, and the spotlight also adds SETTINGS. Neither sheet
 * navigates or launches anything itself; each tile or button tap is passed up through the callback
 * parameters, together with onDismiss so the sheet closes. The spotlight's result rows are drawn
 * by the private tile-content classes, and their clicks are handled by small function objects that
 * each pair one launch or navigate callback with the dismiss call.
 */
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
import com.zenvolix.host.features.explore.ExploreIndex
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
import com.zenvolix.host.features.explore.AppSummary
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ChevronRight
import com.zenvolix.host.features.explore.ComponentEntry
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioStatusDot
import com.composables.icons.lucide.Compass

/**
 * Shows the fixed and enabled modules as a grid of tiles, marks the one equal to currentRoute, and
 * reports the chosen route through onSelectRoute.
 */
@Composable
fun ModuleSwitcherSheet(
    currentRoute: StudioRoute,
    enabledModules: Set<String>,
    onSelectRoute: (StudioRoute) -> Unit,
    onManageModules: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once per composition for the brandBright colour that marks the selected tile's label.
    val tokens = LocalStudioTokens.current
    // Recomputed only when enabledModules changes. The fixed routes come first, then the optional
    // ones in optionalModules order, so with two enabled optional modules the list has four
    // entries and the header below reads "2 active tools".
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
                // Calls onDismiss before onManageModules, so the sheet is asked to close before
                // module management is opened.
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
                // Splits the routes into rows of two, so five routes give rows of 2, 2 and 1, and
                // only the last row needs the filler spacer.
                modules.chunked(2).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { route ->
                            val selected = route == currentRoute
                            // Each tile takes weight 1f, so two tiles in a row share the width
                            // equally. A tap reports the route first and then closes the sheet,
                            // even when the route is already the current one.
                            StudioNestedTile(
                                modifier = Modifier.weight(1f),
                                active = selected,
                                onClick = {
                                    onSelectRoute(route)
                                    onDismiss()
                                },
                                contentPadding = PaddingValues(12.dp),
                            ) {
                                // tintHex is handed straight to Color, so each route's own colour
                                // tints its icon.
                                StudioIconTile(
                                    icon = route.icon,
                                    tint = Color(route.tintHex),
                                    size = 36.dp,
                                    iconSize = 17.dp,
                                    cornerRadius = 11.dp,
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // Only the selected tile's label switches to brandBright;
                                    // every other label uses onSurface.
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

/**
 * Spotlight search over tools, installed apps and activities from exploreIndex. It can also turn a
 * query that starts with a command prefix into a shell command, reporting every choice through the
 * matching callback.
 */
@Composable
fun SpotlightCommandSheet(
    exploreIndex: ExploreIndex,
    enabledModules: Set<String>,
    onNavigate: (StudioRoute) -> Unit,
    onRunShellCommand: (String) -> Unit,
    onLaunchApp: (String) -> Unit,
    onLaunchActivity: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept with remember (not rememberSaveable), so the text survives recomposition but starts
    // empty each time the sheet enters composition.
    var query by remember { mutableStateOf("") }
    // Trimmed and lowercased form used for all matching and for command detection; "  Chrome "
    // becomes "chrome".
    val normalized = query.trim().lowercase()
    // Unlike the module switcher, this list also offers SETTINGS, so settings can be reached from
    // search.
    val availableModules = remember(enabledModules) {
        listOf(StudioRoute.HOST, StudioRoute.ACCESS, StudioRoute.SETTINGS) +
            StudioRoute.optionalModules.filter { it.moduleId in enabledModules }
    }
    // An empty query lists every available tool. Otherwise a tool matches when its lowercased
    // label or subtitle contains the query, so "term" would match a label "Terminal".
    val matchingModules = remember(normalized, availableModules) {
        if (normalized.isEmpty()) availableModules
        else availableModules.filter {
            it.label.lowercase().contains(normalized) ||
                it.subtitle.lowercase().contains(normalized)
        }
    }
    // Queries shorter than two characters show no apps at all, so "c" lists none while "ch"
    // filters. At most six matches are kept, in the order exploreIndex.apps holds them.
    val matchingApps = remember(normalized, exploreIndex) {
        if (normalized.length < 2) emptyList()
        else exploreIndex.apps.filter {
            it.name.lowercase().contains(normalized) ||
                it.packageName.lowercase().contains(normalized)
        }.take(6)
    }
    // Activities follow the same two-character rule, matching on shortName or appName, and at most
    // eight are kept.
    val matchingActivities = remember(normalized, exploreIndex) {
        if (normalized.length < 2) emptyList()
        else exploreIndex.activities.filter {
            it.shortName.lowercase().contains(normalized) ||
                it.appName.lowercase().contains(normalized)
        }.take(8)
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
            Text("Quick Spotlight", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            StudioSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Search apps, activities, modules, or `> cmd`",
            )

            // Command detection does not hide the lists below; the same query is still matched as
            // text, so the run tile sits above any app, activity or tool results.
            if (normalized.startsWith(">") || normalized.startsWith("$") || normalized.startsWith("adb ")) {
                // The prefix is stripped from the trimmed raw query rather than from normalized,
                // so the command keeps its original letter case. For example, "> ls -la" becomes
                // "ls -la" and "$ pm list packages" becomes "pm list packages". "adb " is matched
                // in any case, as detection does, so "ADB ls" runs "ls".
                val cleanCmd = query.trim().removePrefix(">").removePrefix("$")
                    .let { if (it.startsWith("adb ", ignoreCase = true)) it.drop(4) else it }.trim()
                // A query of just ">" or "$" leaves an empty command, so no run tile is shown
                // until something follows the prefix.
                if (cleanCmd.isNotEmpty()) {
                    // Hands the command over first, then opens the SHELL route, then closes the
                    // sheet.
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
                            // Shows the exact text that will be passed to onRunShellCommand, in
                            // its original case.
                            Text(cleanCmd, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                        }
                        Icon(Lucide.Play, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }

            // Fixed at 340dp, so the sheet keeps its height however many results there are and the
            // list scrolls inside it.
            LazyColumn(
                modifier = Modifier.height(340.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Section headers for apps and activities appear only when that section has
                // matches.
                if (matchingApps.isNotEmpty()) {
                    item { Text("Apps", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) }
                    // Lazy list keys must be unique across all items, so app and activity keys
                    // carry different prefixes and cannot clash with each other.
                    items(matchingApps, key = { "app_${it.packageName}" }) { app ->
                        StudioNestedTile(onClick = LaunchAppAction(onLaunchApp, app, onDismiss)) { AppTileContent(app)(this) }
                    }
                }

                if (matchingActivities.isNotEmpty()) {
                    item { Text("Activities", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)) }
                    // Several activities of one app share a packageName, so className is added to
                    // the key to tell them apart.
                    items(matchingActivities, key = { "act_${it.packageName}_${it.className}" }) { act ->
                        StudioNestedTile(onClick = LaunchActivityAction(onLaunchActivity, act, onDismiss)) { ActivityTileContent(act)(this) }
                    }
                }

                // The Tools header is always shown, even when no tool matches the query.
                item { Text("Tools", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)) }
                // Keyed by each route's route value; tapping navigates to that tool and then
                // closes the sheet.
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
private class AppTileContent(
    private val app: AppSummary,
) {
    /**
     * Lays out an icon, a weighted text column and a trailing chevron in the caller's row.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        StudioIconTile(
            icon = Lucide.Activity,
            tint = ZenvolixPalette.cyan500,
            size = 34.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Modifier.weight is only available inside RowScope, so the scope is entered with
        // with(scope) to make the text column fill the space left between icon and chevron.
        Column(with(scope) { Modifier.weight(1f) }) {
            Text(
                app.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                app.packageName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            imageVector = Lucide.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Row content for an activity tile, built like AppTileContent but with a compass icon, the
 * activity's short name over its app name, and a status dot in place of the chevron.
 */
private class ActivityTileContent(
    private val act: ComponentEntry,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        StudioIconTile(
            icon = Lucide.Compass,
            tint = ZenvolixPalette.amber500,
            size = 34.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weighted through the passed RowScope, so long names are cut with an ellipsis instead of
        // pushing the status dot out of the row.
        Column(with(scope) { Modifier.weight(1f) }) {
            Text(
                act.shortName,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                act.appName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Exported activities can be opened directly; others need ADB
        StudioStatusDot(
            label = if (act.exported) "Open" else "ADB",
            tone = if (act.exported) StatusTone.SUCCESS else StatusTone.WARNING,
            pulse = false,
        )
    }
}

/**
 * Click handler object for an app tile; invoking it launches the app by its package name and then
 * closes the sheet.
 */
private class LaunchAppAction(
    private val onLaunchApp: (String) -> Unit,
    private val app: AppSummary,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLaunchApp(app.packageName)
        onDismiss()
    }
}

/**
 * Click handler object for an activity tile; invoking it passes the package name and class name,
 * in that order, and then closes the sheet.
 */
private class LaunchActivityAction(
    private val onLaunchActivity: (String, String) -> Unit,
    private val act: ComponentEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLaunchActivity(act.packageName, act.className)
        onDismiss()
    }
}

/**
 * Click handler object for a tool tile; invoking it navigates to the stored route and then closes
 * the sheet.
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
