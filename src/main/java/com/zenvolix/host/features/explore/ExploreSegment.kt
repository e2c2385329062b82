/*
 * Defines three explore segments, each carrying a fixed label string.
 */
package com.zenvolix.host.features.explore

enum class ExploreSegment(val label: String) {
    APPS("Apps"),
    SYSTEM("System"),
    ACTIVITIES("Activities"),
}
