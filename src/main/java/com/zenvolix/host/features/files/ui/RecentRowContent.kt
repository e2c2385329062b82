/*
 * Lays out the leading part of a recent-file row. It shows a fixed document icon tile, then a
 * flexible column with the file name over a detail line.
 */
package com.zenvolix.host.features.files.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.files.RecentFileEntry
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Lucide

import java.io.File

@Composable
internal fun RowScope.RecentRowContent(file: File, entry: RecentFileEntry) {

    // Unlike bookmark rows, the icon here does not depend on whether the path is a directory.
    StudioIconTile(
        Lucide.FileText,
        null,
        ZenvolixPalette.cyan500,
        34.dp,
        16.dp,
)

    Spacer(Modifier.width(10.dp))

    // weight is only available in the row's scope
    Column(Modifier.weight(1f)) {

        Text(
            file.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall
)

        // Joins the entry's action with the parent path, so action "Opened" and parent
        // "/sdcard/Docs" give "Opened · /sdcard/Docs". A null parent still leaves the trailing
        // "Opened · ".
        Text(
            entry.action + " · " + (file.parent ?: ""),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
)
    }
}
