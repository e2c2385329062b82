package com.zenvolix.host.features.tools.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SearchX
import com.zenvolix.host.features.icons.IconItem
import com.zenvolix.host.features.tools.ToolsViewModel
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioSearchBar
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens

/** The categories IconPackRepository.categorize gives, with "All" first. */
private val iconCategories = listOf("All", "Social", "Google", "Media", "System", "Finance", "Dev", "General")

/**
 * The launcher icon pack: search by name, filter by category, and per icon its Top-240 mark and
 * the PNG export and share. The pack loads once, on the first visit.
 */
@Composable
fun IconStudioScreen(toolsViewModel: ToolsViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val tokens = LocalStudioTokens.current
    val icons by toolsViewModel.icons.collectAsState()
    val loading by toolsViewModel.iconsLoading.collectAsState()
    val query by toolsViewModel.iconQuery.collectAsState()
    val category by toolsViewModel.iconCategory.collectAsState()
    val toast by toolsViewModel.toastMessage.collectAsState()

    LaunchedEffect(Unit) { toolsViewModel.loadIconsIfNeeded() }
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            toolsViewModel.clearToast()
        }
    }

    // A query matches the shown name or the drawable name, e.g. "maps" or "google_maps".
    val shown = remember(icons, query, category) {
        icons.filter { icon ->
            (category == "All" || icon.category == category) &&
                (query.isBlank() || icon.displayName.contains(query.trim(), ignoreCase = true) ||
                    icon.drawableName.contains(query.trim(), ignoreCase = true))
        }
    }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(8.dp))
        StudioSearchBar(query = query, onQueryChange = { toolsViewModel.setIconQuery(it) }, placeholder = "Search icons")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            iconCategories.forEach { name ->
                FilterChip(
                    selected = name == category,
                    onClick = { toolsViewModel.setIconCategory(name) },
                    label = { Text(name) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = tokens.brand.copy(alpha = 0.16f),
                        selectedLabelColor = tokens.brand,
                    ),
                )
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 120.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                loading && icons.isEmpty() -> items(12, itemContent = ToolsScreenSlots.shimmerPlaceholder)
                shown.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    StudioEmptyState(
                        icon = Lucide.SearchX,
                        title = "No icons found",
                        subtitle = "Try another name or category",
                    )
                }
                else -> items(shown, key = { it.drawableName }) { icon ->
                    IconCell(
                        icon = icon,
                        onExport = { toolsViewModel.exportIcon(icon) },
                        onShare = { toolsViewModel.shareIcon(icon) },
                    )
                }
            }
        }
    }
}

@Composable
private fun IconCell(icon: IconItem, onExport: () -> Unit, onShare: () -> Unit) {
    StudioSurfaceCard(cornerRadius = 20.dp, contentPadding = 12.dp) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Image(painterResource(icon.resId), contentDescription = icon.displayName, modifier = Modifier.size(64.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(icon.displayName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(icon.category, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (icon.isTop240) {
            Spacer(Modifier.height(6.dp))
            StudioStatusPill(label = "Top 240", tone = StatusTone.ACCENT)
        }
        Spacer(Modifier.height(8.dp))
        ZenvolixSecondaryButton(
            onClick = onExport,
            modifier = Modifier.fillMaxWidth(),
            height = 38.dp,
            content = ToolsScreenSlots.exportPngButtonContent,
        )
        Spacer(Modifier.height(6.dp))
        ZenvolixSecondaryButton(
            onClick = onShare,
            modifier = Modifier.fillMaxWidth(),
            height = 38.dp,
            content = ToolsScreenSlots.shareButtonContent,
        )
    }
}
