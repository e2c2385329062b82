package com.zenvolix.host.features.explore.ui

import com.zenvolix.host.features.explore.AppSummary
import com.zenvolix.host.features.explore.ExploreViewModel

// Click handler that opens the app's detail for the given summary.
internal class AppClickAction(
    private val viewModel: ExploreViewModel,
    private val summary: AppSummary,
) : () -> Unit {

    override fun invoke() {
        viewModel.inspectApp(summary)
    }
}
