package com.zenvolix.host.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.explore.AppSummary
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide

/**
 * Row content for an app tile. The RowScope receiver arrives as the scope parameter.
 */
private class AppTileContent(
    private val app: AppSummary,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        StudioIconTile(
            icon = Lucide.Activity,
            tint = ZenvolixPalette.cyan500,
            size = 34.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(10.dp))
        // weight needs RowScope, hence with(scope). The column takes the leftover width, so the
        // chevron stays at the row's end.
        Column(with(scope) { Modifier.weight(1f) }) {
            // Name and package are each held to one line with an ellipsis, so long values don't
            // grow the tile.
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
        // The chevron is decorative, so a null description keeps screen readers from announcing
        // it.
        Icon(
            imageVector = Lucide.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
