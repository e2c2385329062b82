/*
 * Renders one lazy-list row: picks the summary at index, caches its icon as a bitmap and a click
 * action, then passes both to AppRowTile.
 */
package com.zenvolix.host.features.explore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenvolix.host.features.explore.AppSummary
import com.zenvolix.host.features.explore.ExploreViewModel

internal class ExploreAppItem(
    private val items: List<AppSummary>,
    private val viewModel: ExploreViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index]
        // Keyed on package name, so the icon is fetched and converted again only when this row
        // shows another package; a null drawable gives a null bitmap.
        val appIconBitmap = remember(summary.packageName) {
            val dr = viewModel.getAppIcon(summary.packageName)
            dr?.toBitmapIcon()
        }
        // Rebuilt only when viewModel or summary changes.
        val onClick = remember(viewModel, summary) { AppClickAction(viewModel, summary) }
        AppRowTile(summary = summary, appIconBitmap = appIconBitmap, onClick = onClick)
    }
}
