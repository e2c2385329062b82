/*
 * Renders a permission row whose height follows isExpanded. Collapsed, the title and the
 * category/description line show one line each. Expanded, the description may wrap to three lines
 * and the monospace permission name appears below it. The flag comes from the caller, so this
 * function keeps no state of its own.
 */
package com.zenvolix.host.features.explore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenvolix.host.features.explore.PermissionDetail
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioStatusDot

// Tile body for a permission; the raw permission name is shown only when expanded.
@Composable
internal fun RowScope.PermissionTileContent(
    perm: PermissionDetail,
    isExpanded: Boolean,
) {
    // The weighted column takes whatever width the spacer and the dot leave, so the text gets cut
    // with an ellipsis before the dot is squeezed.
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            perm.friendlyTitle,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The two fields are joined with a middle dot, for example "Location · Access precise
        // location".
        Text(
            perm.category + " · " + perm.description,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (isExpanded) 3 else 1,
        )
        if (isExpanded) {
            Spacer(modifier = Modifier.height(4.dp))
            // This text has no maxLines or overflow, so a long permission name wraps in full.
            Text(
                perm.name,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    Spacer(modifier = Modifier.width(8.dp))
    // A denied permission uses NEUTRAL tone, not a warning tone; a granted one uses SUCCESS.
    StudioStatusDot(
        if (perm.isGranted) "Granted" else "Denied",
        if (perm.isGranted) StatusTone.SUCCESS else StatusTone.NEUTRAL,
        Modifier,
        false,
    )
}
