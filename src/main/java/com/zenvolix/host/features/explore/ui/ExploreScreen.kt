/*
 * Renders the Explore route from ExploreViewModel flows: the app index, loading and inspection
 * flags, query, segment, selected app detail and pending toast. On every recomposition the screen
 * filters the index locally by segment and query, then fills a pull-to-refresh lazy list with
 * either activity tiles or app rows built by ExploreAppItem. When selectedAppDetail is non-null,
 * AppDetailSheet is drawn over the list, and dismissing it calls closeAppDetail. One
 * selectedComponent state is passed to both the list's and the sheet's activity tiles, so at most
 * one activity's action buttons are open at a time.
 */
package com.zenvolix.host.features.explore.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Package
import com.composables.icons.lucide.SearchX
import com.zenvolix.host.features.explore.AppInspectionDetail
import com.zenvolix.host.features.explore.AppSummary
import com.zenvolix.host.features.explore.ComponentEntry
import com.zenvolix.host.features.explore.ExploreSegment
import com.zenvolix.host.features.explore.ExploreViewModel
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioPullToRefreshBox
import com.zenvolix.host.ui.design.StudioSearchBar
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.ZenvolixPalette

/**
 * The Explore route: the installed apps (Apps are the user's, System the platform's) or every
 * activity, as the dock's segment says, filtered by the search on name or package. An app opens
 * its detail sheet; an activity opens its launch actions in place.
 */
@Composable
fun ExploreScreen(
    viewModel: ExploreViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Each collectAsState triggers recomposition when its flow emits, so the filtering below
    // reruns on every index, query or segment change.
    val index by viewModel.index.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isInspecting by viewModel.isInspecting.collectAsState()
    val query by viewModel.query.collectAsState()
    val segment by viewModel.segment.collectAsState()
    val detail by viewModel.selectedAppDetail.collectAsState()
    val toast by viewModel.toastMessage.collectAsState()
    // Remembered here rather than inside the tiles so that the list and the detail sheet share one
    // selection. A tile compares entries with ==, so its equality decides which tile counts as
    // open.
    val selectedComponent = remember { mutableStateOf<ComponentEntry?>(null) }

    // Keyed on the message, so it runs when the value changes. A null value does nothing, and a
    // shown message is handed back to the view model through clearToast.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    // "cam" finds "alpha camera" by name and "com.example.camera" by package, in any case.
    val needle = query.trim()
    // An empty or blank query passes every row. Otherwise one field containing the trimmed text is
    // enough, so a query of "  Cam " becomes "Cam" and matches "alpha camera".
    fun matches(vararg fields: String) = needle.isEmpty() || fields.any { it.contains(needle, ignoreCase = true) }
    // The System segment keeps only system apps, and any other segment keeps only non-system apps.
    // For example, a system app with query "" shows under System but not under Apps.
    val apps = index.apps.filter { (it.isSystemApp == (segment == ExploreSegment.SYSTEM)) && matches(it.name, it.packageName) }
    // Activities skip the system/user split and match on any of four fields, including the full
    // class name.
    val activities = index.activities.filter { matches(it.appName, it.shortName, it.packageName, it.className) }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Typing goes back through setQuery, and the new query flow value re-filters the lists on
        // the next recomposition.
        StudioSearchBar(query, viewModel::setQuery, "Search by name or package")
        // The bar appears only while isInspecting is true and takes no space otherwise.
        if (isInspecting) LinearProgressIndicator(Modifier.fillMaxWidth(), color = LocalStudioTokens.current.brand)
        // weight(1f) gives the list all the column height left below the search bar. Pulling calls
        // refresh, and the spinner follows isLoading.
        StudioPullToRefreshBox(isRefreshing = isLoading, onRefresh = viewModel::refresh, modifier = Modifier.weight(1f)) {
            // The bottom padding lets the last rows scroll clear of the dock.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 104.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The segment decides which filtered list fills the LazyColumn; only one is
                // emitted.
                if (segment == ExploreSegment.ACTIVITIES) {
                    // The key lambda builds "package/class", for example
                    // "com.example.camera/com.example.camera.MainActivity". Compose requires item
                    // keys to be unique within one lazy list.
                    items(
                        count = activities.size,
                        key = ItemKeyAt({ act -> (act as ComponentEntry).let { "${it.packageName}/${it.className}" } }, activities),
                        contentType = ItemContentTypeAt(NullContentType, activities),
                    ) { i ->
                        ActivityTile(viewModel, activities[i], selectedComponent)
                    }
                } else {
                    // Built once per composition with the filtered list, then invoked per index
                    // with the item's LazyItemScope as receiver.
                    val appItem = ExploreAppItem(apps, viewModel)
                    // Apps are keyed by package name alone, so each package can appear only once
                    // in this list.
                    items(
                        count = apps.size,
                        key = ItemKeyAt({ (it as AppSummary).packageName }, apps),
                        contentType = ItemContentTypeAt(NullContentType, apps),
                    ) { i ->
                        appItem(this, i)
                    }
                }
                // Counts only the list the current segment shows, so the other list's size never
                // hides the empty state.
                val shown = if (segment == ExploreSegment.ACTIVITIES) activities.size else apps.size
                // Waiting for loading to finish keeps "Nothing found" from appearing while a
                // refresh is still filling the index.
                if (shown == 0 && !isLoading) {
                    item {
                        StudioEmptyState(
                            Lucide.SearchX,
                            "Nothing found",
                            if (needle.isEmpty()) "No ${segment.label.lowercase()} to show" else "No match for \"$needle\"",
                        )
                    }
                }
            }
        }
    }

    // Composed after the Column, so the sheet stays on screen for as long as selectedAppDetail
    // holds a value.
    detail?.let { AppDetailSheet(viewModel, it, selectedComponent) }
}

/** An app's row: its launcher icon (or a package glyph), name and package, and a chevron. */
@Composable
internal fun AppRowTile(summary: AppSummary, appIconBitmap: ImageBitmap?, onClick: () -> Unit) {
    StudioNestedTile(onClick = onClick) {
        // A null bitmap falls back to a package glyph at the same 34 dp, so rows line up either
        // way.
        if (appIconBitmap != null) {
            Image(appIconBitmap, contentDescription = null, modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)))
        } else {
            StudioIconTile(icon = Lucide.Package, tint = ZenvolixPalette.cyan500, size = 34.dp, iconSize = 16.dp)
        }
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the width left after the icon and chevron, so long names
        // ellipsize instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(summary.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                summary.packageName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(Lucide.ChevronRight, contentDescription = null, modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Launcher icons may be adaptive or vector drawables with no bitmap, so they are drawn at 96 px. */
internal fun Drawable.toBitmapIcon(): ImageBitmap = toBitmap(96, 96).asImageBitmap()

/**
 * An activity's tile; tapping it shows its actions below it (tapping again hides them). Launch
 * goes through ADB when the "launch through ADB by default" setting is on, else directly.
 */
@Composable
private fun ActivityTile(viewModel: ExploreViewModel, act: ComponentEntry, selected: MutableState<ComponentEntry?>) {
    // Read per tile and used only by the primary launch button below.
    val defaultAdb by viewModel.defaultAdbLaunch.collectAsState()
    val isSelected = selected.value == act
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // isSelected is captured at composition, so a tap on the open tile sets null and a tap on
        // any other tile selects it.
        StudioNestedTile(
            active = isSelected,
            onClick = SelectComponentAction({ selected.value = if (isSelected) null else it }, act),
        ) {
            StudioIconTile(icon = Lucide.Compass, tint = ZenvolixPalette.amber500, size = 34.dp, iconSize = 16.dp)
            Spacer(Modifier.width(10.dp))
            ComponentTileContent(act)
        }
        if (isSelected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The primary button follows the ADB-by-default setting. The secondary button
                // always launches through ADB, so with the setting on both take the same route.
                ZenvolixPrimaryButton(
                    onClick = {
                        if (defaultAdb) viewModel.launchViaAdb(act.packageName, act.className)
                        else viewModel.launchDirect(act.packageName, act.className)
                    },
                    modifier = Modifier.weight(1f),
                    height = 40.dp,
                    content = launchButtonContent,
                )
                ZenvolixSecondaryButton(
                    onClick = { viewModel.launchViaAdb(act.packageName, act.className) },
                    modifier = Modifier.weight(1f),
                    height = 40.dp,
                    content = adbLaunchButtonContent,
                )
            }
            // A full-width row under the two launch buttons, passing the whole entry to
            // pinShortcut.
            ZenvolixSecondaryButton(
                onClick = { viewModel.pinShortcut(act) },
                modifier = Modifier.fillMaxWidth(),
                height = 40.dp,
                content = pinHomeShortcutButtonContent,
            )
        }
    }
}

/**
 * One app inspected: launch, export and share its APK, its components by kind, its permissions
 * (a tap shows the raw name), its signer and the manifest view with copy and share.
 */
@Composable
private fun AppDetailSheet(viewModel: ExploreViewModel, detail: AppInspectionDetail, selected: MutableState<ComponentEntry?>) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val summary = detail.summary
    // Keyed on the package, so opening another app's sheet starts with no permission expanded. It
    // holds at most one permission name at a time.
    val expandedPermission = remember(summary.packageName) { mutableStateOf<String?>(null) }
    // The icon is fetched and scaled once per package instead of on every recomposition. A null
    // drawable leaves it null, and AppRowTile then shows its glyph.
    val icon = remember(summary.packageName) { viewModel.getAppIcon(summary.packageName)?.toBitmapIcon() }

    // Dismissing only calls closeAppDetail. The sheet leaves the screen once selectedAppDetail no
    // longer holds a value.
    StudioBottomSheet(onDismiss = viewModel::closeAppDetail) {
        // The content scrolls as a whole because the manifest text below can be far taller than
        // the sheet.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reuses the list row as a header. The empty onClick leaves tapping with no effect,
            // though the chevron is still drawn.
            AppRowTile(summary, icon, onClick = {})
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Renders, for example, "v1.2 (12)" from versionName 1.2 and versionCode 12.
                StudioStatusPill("v${summary.versionName} (${summary.versionCode})", StatusTone.NEUTRAL)
                StudioStatusPill(if (summary.isSystemApp) "System" else "User", if (summary.isSystemApp) StatusTone.WARNING else StatusTone.SUCCESS)
            }
            ZenvolixPrimaryButton(onClick = { viewModel.launchApp(summary.packageName) }, modifier = Modifier.fillMaxWidth(), content = launchButtonContent)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ZenvolixSecondaryButton(onClick = { viewModel.exportApk(summary.packageName) }, modifier = Modifier.weight(1f), content = exportApkButtonContent)
                ZenvolixSecondaryButton(onClick = { viewModel.shareApk(summary.packageName) }, modifier = Modifier.weight(1f), content = shareApkButtonContent)
            }

            StudioSectionHeader("Activities (${detail.activities.size})", "Tap one to launch it or pin it")
            // These tiles share the screen-level selection, so opening actions here closes any
            // that are open in the list behind.
            detail.activities.forEach { ActivityTile(viewModel, it, selected) }
            // Only kinds with entries get a section. That filter is what gives first() an element;
            // without it, an empty kind would throw NoSuchElementException.
            listOf("Services" to detail.services, "Receivers" to detail.receivers, "Providers" to detail.providers)
                .filter { it.second.isNotEmpty() }
                .forEach { (title, entries) ->
                    StudioSectionHeader("$title (${entries.size})", entries.first().kind.label + " components")
                    // These tiles have no onClick and show only the component text.
                    entries.forEach { StudioNestedTile { ComponentTileContent(it) } }
                }

            StudioSectionHeader("Permissions (${detail.permissions.size})", "Granted first; tap one for its raw name")
            detail.permissions.forEach { perm ->
                val isExpanded = expandedPermission.value == perm.name
                // Receives the current expanded flag together with the shared state. Because only
                // one name is stored, expanding one permission collapses the previous one.
                StudioNestedTile(onClick = ToggleExpandedPermission(isExpanded, perm, expandedPermission)) {
                    PermissionTileContent(perm, isExpanded)
                }
            }

            // With no signing info, the subtitle carries the fallback text and no detail rows
            // follow.
            StudioSectionHeader("Signer", detail.signingInfo?.scheme ?: "No signing certificate could be read")
            // Five label/value rows, with the validity dates joined into one range line and values
            // set in monospace for the fingerprints.
            detail.signingInfo?.let { signer ->
                listOf(
                    "Subject" to signer.subject,
                    "Issuer" to signer.issuer,
                    "Valid" to "${signer.validFrom} → ${signer.validUntil}",
                    "SHA-1" to signer.sha1Fingerprint,
                    "SHA-256" to signer.sha256Fingerprint,
                ).forEach { (label, value) ->
                    Column(Modifier.fillMaxWidth()) {
                        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(value, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                }
            }

            StudioSectionHeader("Manifest", "Rebuilt from the package info")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copies the full manifest string and confirms with a short toast.
                ZenvolixSecondaryButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(detail.manifestXml))
                        Toast.makeText(context, "Manifest copied", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    height = 36.dp,
                    content = copyXmlButtonContent,
                )
                ZenvolixSecondaryButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/xml"
                            putExtra(Intent.EXTRA_SUBJECT, "${summary.packageName} AndroidManifest.xml")
                            putExtra(Intent.EXTRA_TEXT, detail.manifestXml)
                        }
                        context.startActivity(Intent.createChooser(send, "Share manifest"))
                    },
                    modifier = Modifier.weight(1f),
                    height = 36.dp,
                    content = shareXmlButtonContent,
                )
            }
            // The whole manifest is drawn in one monospace Text at 10 sp inside the scrolling
            // column.
            Text(
                detail.manifestXml,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
            )
            // Adds a gap after the manifest text, on top of the column's 24 dp bottom padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}
