/*
 * Builds parts of the battery screen: the inner content of the Recalibrate and Clear buttons, a
 * card comparing wear for charging from 20% up to several limits, and a card shown when no
 * charging sessions exist. The wear card is nested in three layers. WearTargetItem wraps
 * WearTargetCard in StaggeredEntrance for use inside a lazy list, WearTargetCard puts the content
 * in a StudioSurfaceCard, and WearTargetCardContent lays out the text and one labelled bar per
 * limit. The receiver types decide where each piece may be called: RowScope pieces go into a
 * row-scoped slot such as a button's content, and ColumnScope pieces go into a column-scoped slot
 * such as the card's body.
 */
package com.zenvolix.host.features.battery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.battery.BatteryWearCalculator
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioWavyProgressBar
import com.zenvolix.host.ui.theme.ZenvolixPalette
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Trash2

/**
 * Only callable inside a RowScope, so the icon, a 6 dp gap and the label are laid out side by side
 * in the caller's row.
 */
@Composable
internal fun RowScope.RecalibrateButtonContent() {
    // The icon has no description because the Text beside it labels the button.
    Icon(
        imageVector = Lucide.RotateCcw,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Recalibrate", style = MaterialTheme.typography.labelMedium)
}

/**
 * The LazyItemScope receiver limits this to item blocks of a lazy list. Outside a list, call
 * WearTargetCard directly.
 */
@Composable
internal fun LazyItemScope.WearTargetItem() {
    StaggeredEntrance(1) {
        WearTargetCard()
    }
}

/**
 * Has no scope receiver, so it can be placed in any composable layout.
 */
@Composable
internal fun WearTargetCard() {
    StudioSurfaceCard {
        WearTargetCardContent()
    }
}

/**
 * The ColumnScope receiver stacks the title, the note, the spacer and the bars vertically inside
 * the card.
 */
@Composable
internal fun ColumnScope.WearTargetCardContent() {
    Text(
        text = "Battery Wear Per Charge Target",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold
    )
    Text(
        text = "Stopping charge around 80% extends total battery lifespan up to 4x.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(modifier = Modifier.height(12.dp))
    // The color thresholds at 80 and 90 are tuned to these limits. Adding a limit may need a new
    // band.
    val chargeLimits = listOf(75, 80, 90, 100)
    // Each limit yields one block, a label row with the bar under it. The four limits give four
    // blocks in the order 75, 80, 90, 100.
    for (limit in chargeLimits) {
        // Every row starts from 20%, matching the "20% -> $limit%" label. Changing the start value
        // means changing that text too.
        val wear = BatteryWearCalculator.calculateWear(20, limit)
        val maxWear = 1.0
        // maxWear of 1.0 makes the wear value the bar fraction directly. The 0.05 floor keeps a
        // sliver visible for tiny wear, and the 1 cap stops overflow. For example, 0.5 gives 0.5,
        // 0.01 gives 0.05, and 1.3 gives 1.0.
        val wearFrac = (wear / maxWear).toFloat().coerceIn(0.05f, 1f)
        
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // SpaceBetween pins the range label to the left edge and the wear figure to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "20% -> $limit%",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The wear value is printed with its default string form, so no rounding is
                // applied here.
                Text(
                    text = "$wear cycles",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (limit <= 80) ZenvolixPalette.emerald500 else ZenvolixPalette.amber500
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The bar uses three bands while the label above splits only at 80. So 90 and 100 both
            // get amber text, but the 100 bar is rose.
            val barColor = when {
                limit <= 80 -> ZenvolixPalette.emerald500
                limit <= 90 -> ZenvolixPalette.amber500
                else -> ZenvolixPalette.Rose500
            }
            // The bar shows the clamped fraction, so a limit whose wear is 0.3 draws a bar 30%
            // full in that limit's band color.
            StudioWavyProgressBar(
                progress = wearFrac,
                isActive = false,
                tint = barColor
            )
        }
    }
}

/**
 * Same layout as RecalibrateButtonContent, but with a 5 dp gap and the smaller labelSmall style.
 */
@Composable
internal fun RowScope.ClearButtonContent() {
    Icon(
        imageVector = Lucide.Trash2,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text("Clear", style = MaterialTheme.typography.labelSmall)
}

/**
 * Unlike WearTargetItem, this card is not wrapped in StaggeredEntrance.
 */
@Composable
internal fun LazyItemScope.EmptySessionsItem() {
    StudioSurfaceCard {
        EmptySessionsCardContent()
    }
}

@Composable
internal fun ColumnScope.EmptySessionsCardContent() {
    // Centers the icon tile vertically against the message, which may wrap over several lines.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StudioIconTile(
            icon = Lucide.Activity,
            tint = ZenvolixPalette.emerald500
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = "No charging sessions logged yet. Plug in for 30+ seconds to record wattage curves and cycle wear.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
