/*
 * Holds explore data as app summaries and activity entries; both lists default to empty.
 */
package com.zenvolix.host.features.explore

data class ExploreIndex(
    val apps: List<AppSummary> = emptyList(),
    val activities: List<ComponentEntry> = emptyList(),
)
