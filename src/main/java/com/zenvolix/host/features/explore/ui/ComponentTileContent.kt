/*
 * Lays out one component row inside the caller's Row: a weighted text column followed by a status
 * dot. Both the dot's label and its tone are chosen from the exported flag alone.
 */
package com.zenvolix.host.features.explore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.zenvolix.host.features.explore.ComponentEntry
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioStatusDot

// Tile body for a component: short and full class name, then its exported state.
@Composable
internal fun RowScope.ComponentTileContent(
    act: ComponentEntry,
) {
    // Weight 1f gives this column all the width the dot leaves free, so a long name ends in an
    // ellipsis instead of pushing the dot off the row.
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            act.shortName,
            style = MaterialTheme.typography.titleSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            act.className,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    // An exported component gets "Open" with SUCCESS tone, and any other gets "ADB" with WARNING;
    // for example, exported=false yields a WARNING dot labelled ADB.
    StudioStatusDot(
        if (act.exported) "Open" else "ADB",
        if (act.exported) StatusTone.SUCCESS else StatusTone.WARNING,
        Modifier,
        false,
    )
}
