/*
 * Lays out the leading part of a bookmark row. It shows an icon tile chosen by whether the file is
 * a directory, then a flexible column with the file's name over its parent path.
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
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.File as FileIcon
import com.composables.icons.lucide.Lucide

import java.io.File

@Composable
internal fun RowScope.BookmarkRowContent(file: File) {

    // Shows the folder icon only when the path is an existing directory at composition time. Any
    // other case, including a path that no longer exists, shows the file icon.
    StudioIconTile(
        if (file.isDirectory) Lucide.Folder else Lucide.FileIcon,
        null,
        ZenvolixPalette.amber500,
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

        // File.parent is null for a path with no parent, such as a bare name, so the second line
        // is then empty.
        Text(
            file.parent ?: "",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
)
    }
}
