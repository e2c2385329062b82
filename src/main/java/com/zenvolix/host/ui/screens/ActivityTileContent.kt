package com.zenvolix.host.ui.screens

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
import com.zenvolix.host.features.explore.ComponentEntry
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Lucide

/**
 * Row content for an activity tile, laid out like the app tile but with a status dot in place of a
 * chevron.
 */
private class ActivityTileContent(
    private val act: ComponentEntry,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        StudioIconTile(
            icon = Lucide.Compass,
            tint = ZenvolixPalette.amber500,
            size = 34.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(10.dp))
        // weight needs RowScope, hence with(scope). The column fills the width between the icon
        // and the status dot.
        Column(with(scope) { Modifier.weight(1f) }) {
            // The short name comes first and the owning app's name second. Both are clipped to one
            // line.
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
