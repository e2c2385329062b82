/*
 * Lays out the app's root screen inside a full-size box: a compact top bar, an animated area for
 * the current route, and three bottom overlays (a files FAB menu, a file selection bar and the
 * dock). The caller owns all shared state and passes in MutableState and State holders plus view
 * models. The composable reads those holders to decide what is visible, and its click lambdas
 * either call view model methods directly or set boolean flags. Those flags are handed on to
 * StudioRouteContent so the route screens can open the matching sheets or dialogs. The small
 * helper at the end sets the access-refreshing flag before asking for a permission re-check.
 */
package com.zenvolix.host.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvolix.host.data.PermissionSnapshot
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.battery.LiveBatteryState
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.shell.ShellViewModel
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.ui.design.DockActionItem
import com.zenvolix.host.ui.design.FabMenuOption
import com.zenvolix.host.ui.design.SelectionAction
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioCompactTopBar
import com.zenvolix.host.ui.design.StudioContextualBottomBar
import com.zenvolix.host.ui.design.StudioFabMenu
import com.zenvolix.host.ui.design.StudioSelectionBar
import com.zenvolix.host.ui.screens.SettingsTab
import com.zenvolix.host.ui.screens.StudioRoute
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Archive
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Clipboard
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Scissors
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Trash2

// Root content drawn on the ambient background: top bar, animated route area,
// files FAB menu, selection bar and the bottom dock.
@Composable
internal fun BoxScope.StudioAppRootContent(
    filesViewModel: FilesViewModel,
    dockActions: List<DockActionItem>,
    mainViewModel: MainViewModel,
    topStatusLabel: String?,
    topStatusTone: StatusTone,
    hasTopExtra: Boolean,
    currentRoute: MutableState<StudioRoute>,
    themeMode: State<ThemeMode>,
    previousRoute: MutableState<StudioRoute>,
    exploreViewModel: ExploreViewModel,
    batteryViewModel: BatteryViewModel,
    tokens: StudioTokens,
    audioViewModel: AudioViewModel,
    toolsViewModel: ToolsViewModel,
    accessRefreshing: MutableState<Boolean>,
    permissions: State<PermissionSnapshot>,
    filesLoading: State<Boolean>,
    exploreLoading: State<Boolean>,
    batteryLive: State<LiveBatteryState>,
    showBatteryAlarmSheet: MutableState<Boolean>,
    audioRefreshing: State<Boolean>,
    iconsLoading: State<Boolean>,
    openSettings: (SettingsTab) -> Unit,
    navigateTo: (StudioRoute) -> Unit,
    shellViewModel: ShellViewModel,
    showAuthSheet: MutableState<Boolean>,
    showShellPairSheet: MutableState<Boolean>,
    showFilesSortSheet: MutableState<Boolean>,
    showFilesBookmarksSheet: MutableState<Boolean>,
    showFilesCreateFolder: MutableState<Boolean>,
    showFilesCreateFormat: MutableState<Boolean>,
    triggerBatchRename: MutableState<Boolean>,
    triggerDeleteSelected: MutableState<Boolean>,
    showAudioProfilesSheet: MutableState<Boolean>,
    settingsTab: MutableState<SettingsTab>,
    forceOnboarding: MutableState<Boolean>,
    showFilesFabMenu: MutableState<Boolean>,
    clipboardFiles: State<Collection<*>>,
    filesList: State<List<*>>,
    selectedFiles: State<Collection<*>>,
    showModuleSwitcher: MutableState<Boolean>,
) {
    // The outer Box stacks its children in declaration order, so the FAB menu, selection bar and
    // dock are drawn over the column, with the dock drawn last.
    Box(modifier = Modifier.fillMaxSize()) {
        // The column holds only the top bar and the route area; the overlays sit outside it so
        // they can float over the route content.
        Column(modifier = Modifier.fillMaxSize()) {
            // The theme toggle lambda is remembered per mainViewModel, so the same callback
            // instance is reused until the view model changes.
            StudioCompactTopBar(
                currentRoute.value.label,
                themeMode.value,
                remember(mainViewModel) { { mainViewModel.cycleThemeMode() } },
                isHostRoute = currentRoute.value == StudioRoute.HOST,
                statusLabel = topStatusLabel,
                statusTone = topStatusTone,
                onBack = if (currentRoute.value == StudioRoute.SETTINGS) {
                    // Returning from settings writes previousRoute back into currentRoute; this
                    // relies on the caller having stored the route that was shown before settings
                    // opened.
                    remember { { currentRoute.value = previousRoute.value } }
                } else {
                    // On every route other than SETTINGS, null is passed as onBack.
                    null
                },
                extraContent = if (hasTopExtra) {
                    {
                        // Route-specific actions for the top bar are built only when hasTopExtra
                        // is true. They receive the loading and refresh states so they can show
                        // the current route's activity.
                        StudioTopBarActions(
                            currentRoute,
                            tokens,
                            permissions,
                            accessRefreshing,
                            mainViewModel,
                            filesLoading,
                            filesViewModel,
                            exploreLoading,
                            exploreViewModel,
                            batteryLive,
                            batteryViewModel,
                            showBatteryAlarmSheet,
                            audioRefreshing,
                            audioViewModel,
                            iconsLoading,
                            toolsViewModel,
                            openSettings,
                        )
                    }
                } else {
                    // Without extra actions, extraContent is passed as null rather than an empty
                    // composable.
                    null
                },
            )
            // weight(1f) gives the route area all the height left in the column after the top bar.
            Box(modifier = Modifier.weight(1f)) {
                // AnimatedContent keys on currentRoute.value, and its content lambda receives the
                // route being shown. While a switch is running, the outgoing and incoming routes
                // are both composed, each with its own route value.
                AnimatedContent(
                    targetState = currentRoute.value,
                    transitionSpec = remember<AnimatedContentTransitionScope<StudioRoute>.() -> ContentTransform> {
                        {
                            (fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.985f)) togetherWith
                                // The new route fades in and scales up from 98.5% over 200 ms,
                                // while the old one fades out in 140 ms, so the old screen is gone
                                // before the new one finishes. The spec is remembered so the same
                                // lambda is kept across recompositions.
                                fadeOut(tween(140))
                        }
                    },
                    label = "route_transition",
                ) { route ->
                    StudioRouteContent(
                        route,
                        navigateTo,
                        mainViewModel,
                        shellViewModel,
                        exploreViewModel,
                        filesViewModel,
                        audioViewModel,
                        batteryViewModel,
                        toolsViewModel,
                        showAuthSheet,
                        accessRefreshing,
                        showShellPairSheet,
                        showFilesSortSheet,
                        showFilesBookmarksSheet,
                        showFilesCreateFolder,
                        showFilesCreateFormat,
                        triggerBatchRename,
                        triggerDeleteSelected,
                        showAudioProfilesSheet,
                        showBatteryAlarmSheet,
                        settingsTab,
                        forceOnboarding,
                    )
                }
            }
        }

        // The menu is open only when the FILES route is current and showFilesFabMenu is set.
        // Leaving FILES hides it even if the flag stays true, and its dismiss callback clears the
        // flag.
        StudioFabMenu(
            currentRoute.value == StudioRoute.FILES && showFilesFabMenu.value,
            buildList {
                // The create-folder entry does not create anything itself; it sets
                // showFilesCreateFolder, which is passed to StudioRouteContent.
                add(
                    FabMenuOption(
                        "New Folder",
                        "Create directory here",
                        Lucide.Folder,
                        ZenvolixPalette.amber500,
                        remember { { showFilesCreateFolder.value = true } },
                    )
                )
                // Like New Folder, this entry only raises showFilesCreateFormat for the route
                // screen to handle.
                add(
                    FabMenuOption(
                        "New File",
                        "Choose format (.txt, .docx, .xlsx, code...)",
                        Lucide.FileText,
                        ZenvolixPalette.cyan500,
                        remember { { showFilesCreateFormat.value = true } },
                    )
                )
                // The option list is rebuilt on each recomposition, so Paste appears only while
                // the clipboard collection has items.
                if (clipboardFiles.value.isNotEmpty()) {
                    // The label shows the queued count, e.g. three clipboard entries give "Paste
                    // (3)".
                    add(
                        FabMenuOption(
                            "Paste (${clipboardFiles.value.size})",
                            "Drop queued items into this folder",
                            Lucide.Clipboard,
                            ZenvolixPalette.emerald500,
                            remember(filesViewModel) { { filesViewModel.pasteClipboard() } },
                        )
                    )
                }
                // Select All is offered only when the current listing is non-empty. Its subtitle
                // repeats the list size, e.g. "12 items in current view".
                if (filesList.value.isNotEmpty()) {
                    // The same selectAll call is wired to the selection bar's "All" action.
                    add(
                        FabMenuOption(
                            "Select All",
                            "${filesList.value.size} items in current view",
                            Lucide.Check,
                            ZenvolixPalette.indigo500,
                            remember(filesViewModel) { { filesViewModel.selectAll() } },
                        )
                    )
                }
            },
            remember { { showFilesFabMenu.value = false } },
        )

        // The bar shows on the FILES route only while something is selected, with the selection
        // size as its count. Its bottom padding of 86 dp keeps it above the dock, which is aligned
        // to the same bottom edge. Copy and Move share copySelected and differ only in the
        // boolean: false for Copy, true for Move. The zip name is computed at click time from the
        // clock modulo 10000; a millisecond time ending in ...2345 gives "archive_2345.zip".
        // Rename and Delete only set trigger flags that the route screen consumes. The final
        // callback clears the selection.
        StudioSelectionBar(
            currentRoute.value == StudioRoute.FILES && selectedFiles.value.isNotEmpty(),
            selectedFiles.value.size,
            listOf(
                SelectionAction("Copy", Lucide.Copy, onClick = remember(filesViewModel) { { filesViewModel.copySelected(false) } }),
                SelectionAction("Move", Lucide.Scissors, onClick = remember(filesViewModel) { { filesViewModel.copySelected(true) } }),
                SelectionAction(
                    "Zip",
                    Lucide.Archive,
                    onClick = remember(filesViewModel) {
                        { filesViewModel.zipSelected("archive_${System.currentTimeMillis() % 10000L}.zip") }
                    },
                ),
                SelectionAction("Rename", Lucide.Pencil, onClick = remember { { triggerBatchRename.value = true } }),
                SelectionAction("Share", Lucide.Share2, onClick = remember(filesViewModel) { { filesViewModel.shareSelected() } }),
                SelectionAction("All", Lucide.Check, onClick = remember(filesViewModel) { { filesViewModel.selectAll() } }),
                SelectionAction("Delete", Lucide.Trash2, true, remember { { triggerDeleteSelected.value = true } }),
            ),
            remember(filesViewModel) { { filesViewModel.clearSelection() } },
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 86.dp),
        )

        // The dock receives the caller's actions and whether the module switcher is open, so it
        // can reflect that state.
        StudioContextualBottomBar(
            dockActions,
            remember {
                {
                    // The FAB menu is closed first so it is not left open over the module
                    // switcher.
                    showFilesFabMenu.value = false
                    // Opening the switcher is only a flag write; the switcher itself is drawn by
                    // whoever observes showModuleSwitcher.
                    showModuleSwitcher.value = true
                }
            },
            showModuleSwitcher.value,
            Modifier.align(Alignment.BottomCenter),
        )
    }
}

// Flags the access state as refreshing, then asks the view model to re-check permissions.
internal fun refreshPermissionsAndFlag(
    mainViewModel: MainViewModel,
    accessRefreshing: MutableState<Boolean>,
) {
    // The flag is set before the request so observers already see the refreshing state when the
    // re-check starts. Nothing here sets it back to false.
    accessRefreshing.value = true
    // The permission re-check is delegated entirely to the view model.
    mainViewModel.refreshPermissions()
}
