/*
 * Holds fixed Compose content for the files screen's button labels, icons, delete warning and
 * empty-list tiles. Each value is a property of a singleton object, created on first access of the
 * object, and callers pass it into slot parameters. Most values are RowScope extensions, so they
 * fit only slots that provide a RowScope receiver, such as button content. deleteWarningText takes
 * no receiver, and the two tile items take a LazyItemScope. Theme reads such as
 * MaterialTheme.typography happen when the lambda is composed, so theme changes still apply to
 * these shared instances.
 */
package com.zenvolix.host.features.files.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Archive
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.FolderOpen
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Scissors
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Trash2

/**
 * Composable-lambda singletons for FilesScreen.
 * Kept as shared instances so recompositions reuse the same content lambdas.
 */
internal object FilesScreenSlots {
    /**
     * No style is given, so the text takes its style from LocalTextStyle as set by the enclosing
     * slot, unlike most labels here, which set a typography style.
     */
    val cancelButtonLabel: (@Composable RowScope.() -> Unit) =
        { Text("Cancel") }
    /**
     * Uses labelLarge, matching the Create File and Create Folder labels.
     */
    val grantAllFilesAccessLabel: (@Composable RowScope.() -> Unit) =
        { Text("Grant All Files Access", style = MaterialTheme.typography.labelLarge) }
    /**
     * Has no receiver, so it fits any slot typed as a plain composable lambda, such as a dialog
     * body.
     */
    val deleteWarningText: (@Composable () -> Unit) = {
        Text("This permanently deletes the selected files or folders from storage.")
    }
    /**
     * The colour is a fixed palette value rather than a colorScheme entry, so it does not follow
     * light or dark theme switches.
     */
    val deleteButtonLabel: (@Composable RowScope.() -> Unit) =
        { Text("Delete", color = ZenvolixPalette.Rose400, fontWeight = FontWeight.Bold) }

    // FilesScreen-specific button content lambdas
    val createFileLabel: (@Composable RowScope.() -> Unit) =
        { Text("Create File", style = MaterialTheme.typography.labelLarge) }
    val createFolderLabel: (@Composable RowScope.() -> Unit) =
        { Text("Create Folder", style = MaterialTheme.typography.labelLarge) }
    /**
     * This is the larger icon-and-text pattern: a 15 dp icon, a 6 dp gap and labelLarge text. The
     * icon has a null content description, so the visible text carries the accessible name.
     */
    val openLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.FolderOpen, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Open", style = MaterialTheme.typography.labelLarge) }
    val searchLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Search, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Search", style = MaterialTheme.typography.labelLarge) }
    /**
     * This is the smaller pattern: a 14 dp icon, a 5 dp gap and labelMedium text. It is used by
     * Copy, Move, Zip, Rename and Copy Path.
     */
    val copyLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Copy, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Copy", style = MaterialTheme.typography.labelMedium) }
    val moveLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Scissors, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Move", style = MaterialTheme.typography.labelMedium) }
    val zipLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Archive, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Zip", style = MaterialTheme.typography.labelMedium) }
    val renameLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Pencil, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Rename", style = MaterialTheme.typography.labelMedium) }
    val copyPathLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Info, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Copy Path", style = MaterialTheme.typography.labelMedium) }
    /**
     * Shows an icon only, with a null content description, so there is no spoken label unless the
     * caller adds one.
     */
    val trashIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Trash2, null, Modifier.size(15.dp)) }
    val editTextLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.FileText, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Edit Text", style = MaterialTheme.typography.labelLarge) }
    /**
     * Unlike trashIcon, this sets "Open With" as the content description, so screen readers
     * announce it without any visible text.
     */
    val openWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.ExternalLink, "Open With", Modifier.size(15.dp)) }
    /**
     * Uses the same icon as openWithIcon, but the description is null because the Text supplies
     * the label.
     */
    val openWithLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.ExternalLink, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Open With", style = MaterialTheme.typography.labelLarge) }
    val shareLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Share2, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Share", style = MaterialTheme.typography.labelLarge) }
    // Second set of action bar button contents
    val copyLabelWithIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Copy, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Copy", style = MaterialTheme.typography.labelMedium) }
    /**
     * Has the same content as moveLabelWithIcon but is a separate instance, so editing one does
     * not change the other.
     */
    val moveLabelWithIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Scissors, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Move", style = MaterialTheme.typography.labelMedium) }
    /**
     * Reuses the FolderOpen icon that the Open label also shows.
     */
    val extractLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.FolderOpen, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Extract", style = MaterialTheme.typography.labelMedium) }
    val zipLabelWithIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Archive, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Zip", style = MaterialTheme.typography.labelMedium) }
    val renameLabelWithIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Pencil, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Rename", style = MaterialTheme.typography.labelMedium) }
    val copyPathLabelWithIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Info, null, Modifier.size(14.dp)); Spacer(Modifier.width(5.dp)); Text("Copy Path", style = MaterialTheme.typography.labelMedium) }
    /**
     * Has the same size and null description as trashIcon.
     */
    val trashIconAlt: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Trash2, null, Modifier.size(15.dp)) }

    // Empty-state tile content for the pinned and recent lists
    val pinnedTileText: (@Composable RowScope.() -> Unit) =
        { Text("Star any file or folder to pin it here.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * Passes pinnedTileText as the RowScope content of StudioNestedTile. The LazyItemScope
     * receiver lets it serve directly as a lazy list item body.
     */
    val pinnedTileItem: (@Composable LazyItemScope.() -> Unit) =
        { StudioNestedTile(content = pinnedTileText) }
    val recentTileText: (@Composable RowScope.() -> Unit) =
        { Text("Opened, created, and edited files appear here.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * Wraps recentTileText the same way, so editing that text changes this tile.
     */
    val recentTileItem: (@Composable LazyItemScope.() -> Unit) =
        { StudioNestedTile(content = recentTileText) }

    // Rename and save button labels
    val applyRenameLabel: (@Composable RowScope.() -> Unit) =
        { Text("Apply Rename", style = MaterialTheme.typography.labelLarge) }
    /**
     * Uses labelLarge, like applyRenameLabel.
     */
    val renameAllLabel: (@Composable RowScope.() -> Unit) =
        { Text("Rename All", style = MaterialTheme.typography.labelLarge) }
    /**
     * Mixes the two patterns: a 15 dp icon and 6 dp gap with labelMedium text.
     */
    val saveLabelWithIcon: (@Composable RowScope.() -> Unit) =
        { Icon(Lucide.Check, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text("Save", style = MaterialTheme.typography.labelMedium) }
}
