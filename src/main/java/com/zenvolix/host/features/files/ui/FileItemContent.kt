/*
 * Draws one row of a lazy file list from the item at the given index, along with the byte-size
 * formatter used for its details line. The row reads the selection and favourites state holders,
 * so it redraws when either changes. Taps and long-presses are routed to the view model or to the
 * two MutableState holders, which the caller presumably watches to show file or folder sheets.
 * Icon and tint are chosen by simple name checks, tried in a fixed order.
 */
package com.zenvolix.host.features.files.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.files.FileItem
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Archive
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.File
import com.composables.icons.lucide.FileCode
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Star

/**
 * Row of the files list: tinted type icon (or a check when selected), name and details,
 * favourite star and an options button. Tap and long-press are handled on the whole tile.
 */
@Composable
internal fun LazyItemScope.FileItemContent(
    items: List<FileItem>,
    index: Int,
    viewModel: FilesViewModel,
    selectedPaths: State<Set<String>>,
    favourites: State<List<String>>,
    inspectFile: MutableState<FileItem?>,
    tokens: StudioTokens,
    inspectFolder: MutableState<FileItem?>,
) {
    // Indexes the list directly, so index must be within items.
    val item = items[index]
    // Reading .value here subscribes the row to selection changes; favourites is a List, so its
    // check is a linear scan.
    val selected = item.path in selectedPaths.value
    val favourite = item.path in favourites.value
    // Order matters: directories win first, then editable-text names, then extensions. For
    // example, a directory named "a.zip" stays indigo. .zip and .pptx share amber, and .xlsx
    // shares the emerald fallback.
    val tileColor = when {
        item.isDirectory -> ZenvolixPalette.indigo500
        viewModel.isEditableText(item.name) -> ZenvolixPalette.cyan500
        item.name.endsWith(".zip", ignoreCase = true) -> ZenvolixPalette.amber500
        item.name.endsWith(".docx", ignoreCase = true) -> Color(0xFF3B82F6)
        item.name.endsWith(".xlsx", ignoreCase = true) -> ZenvolixPalette.emerald500
        item.name.endsWith(".pptx", ignoreCase = true) -> ZenvolixPalette.amber500
        else -> ZenvolixPalette.emerald500
    }
    // Has fewer cases than the tint, so .docx, .xlsx and .pptx share the generic file icon and
    // differ only by colour.
    val tileIcon = when {
        item.isDirectory -> Lucide.Folder
        viewModel.isEditableText(item.name) -> Lucide.FileCode
        item.name.endsWith(".zip", ignoreCase = true) -> Lucide.Archive
        else -> Lucide.File
    }
    // A non-empty selection acts as selection mode: a tap then toggles instead of opening. A
    // long-press always toggles. Outside selection mode, folders navigate via open and files set
    // inspectFile, the same holder the options button sets for files.
    StudioNestedTile(
        modifier = Modifier.combinedClickable(
            onLongClick = { viewModel.toggleSelect(item) },
            onClick = {
                if (selectedPaths.value.isNotEmpty()) viewModel.toggleSelect(item)
                else if (item.isDirectory) viewModel.open(item) else inspectFile.value = item
            },
        ),
        active = selected,
        contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
    ) {
        // Leading tile: check glyph when selected else the per-file icon on a tinted tile.
        StudioIconTile(
            icon = if (selected) Lucide.Check else tileIcon,
            tint = if (selected) tokens.brand else tileColor,
            size = 38.dp, iconSize = 18.dp, cornerRadius = 12.dp,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all leftover width, keeping the star and button at the
        // end and letting long names ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                item.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Folders show their child count; files show formatted size and MIME type.
            Text(
                if (item.isDirectory) "${item.childCount} items"
                else "${item.size.formatBytes()} · ${item.mimeType}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (favourite) {
            // Favourite star pinned on favourited rows.
            Icon(Lucide.Star, null, Modifier.size(14.dp), tint = ZenvolixPalette.amber500)
            // Sits inside the branch so non-favourite rows get no extra gap.
            Spacer(Modifier.width(4.dp))
        }
        // Options button: folders get the folder sheet, everything else the details sheet.
        StudioIconButton(
            Lucide.EllipsisVertical, "Options",
            onClick = {
                if (item.isDirectory) inspectFolder.value = item
                else inspectFile.value = item
            },
        )
    }
}

/** Formats a byte count with 1024 steps, e.g. 1536 gives "1.5 KB" and 12 gives "12 B". */
internal fun Long.formatBytes(): String {
    // Negative counts also take this branch, e.g. -5 gives "-5 B".
    if (this < 1024) return "$this B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = this / 1024.0
    var unit = 0
    // Divides until below 1024 or at TB. For example, 5,000,000 becomes 4882.8 KB, then 4.77 MB.
    // Values past TB stay in TB, such as "2048.0 TB".
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // String.format uses the default locale, so the decimal separator may be a comma.
    return "%.1f %s".format(value, units[unit])
}
