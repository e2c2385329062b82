/*
 * Keeps reusable composable lambdas in one object, so callers pass them straight into button
 * content slots or lazy grid item builders. The RowScope receivers match a Row-style button
 * content slot. The placeholder's LazyGridItemScope.(Int) shape matches an indexed grid item
 * builder. No state is kept between calls.
 */
package com.zenvolix.host.features.tools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenvolix.host.ui.design.StudioShimmerBox
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Shuffle

// Shared, stateless button contents and placeholders used by the tools screens.
internal object ToolsScreenSlots {
    /**
     * Icon-only content with no visible label, so the "Copy" description is the only name screen
     * readers get.
     */
    internal val copyButtonIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Copy,
                contentDescription = "Copy",
                modifier =
                    Modifier.size(15.dp),
            )
        }

    /**
     * Same glyph and 15.dp size as copyButtonIcon; only the spoken label differs, so choose by
     * what the button copies.
     */
    internal val copyUrlIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Copy,
                contentDescription = "Copy URL",
                modifier = Modifier.size(15.dp),
            )
        }

    /**
     * The icon's description is null because the text beside it already names the action. The 6.dp
     * gap and labelLarge style differ from the Random and Share contents, which use 5.dp and
     * labelMedium.
     */
    internal val exportPngButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Download,
                contentDescription = null,
                modifier =
                    Modifier.size(15.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Export PNG",
                style = MaterialTheme.typography.labelLarge,
            )
        }

    internal val randomButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Shuffle,
                contentDescription = null,
                modifier =
                    Modifier.size(15.dp),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = "Random",
                style = MaterialTheme.typography.labelMedium,
            )
        }

    /**
     * Same icon, spacer and label layout as randomButtonContent, with the Share2 glyph.
     */
    internal val shareButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Share2,
                contentDescription = null,
                modifier =
                    Modifier.size(15.dp),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = "Share",
                style = MaterialTheme.typography.labelMedium,
            )
        }

    /**
     * Icon-only counterpart of shareButtonContent, so it carries its own "Share URL" description.
     */
    internal val shareUrlIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Lucide.Share2,
                contentDescription = "Share URL",
                modifier = Modifier.size(15.dp),
            )
        }

    /**
     * The Int index is ignored, so every loading cell renders identically at a fixed 86.dp height.
     * 18.dp goes positionally as StudioShimmerBox's second argument.
     */
    internal val shimmerPlaceholder: @Composable LazyGridItemScope.(Int) -> Unit =
        {
            StudioShimmerBox(
                modifier =
                    Modifier
                        .height(86.dp),
                18.dp,
            )
        }
}
