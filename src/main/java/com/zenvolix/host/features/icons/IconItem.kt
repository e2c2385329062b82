package com.zenvolix.host.features.icons

/**
 * Represents a single icon drawable.
 */
data class IconItem(
    /** Drawable resource name */
    val drawableName: String,
    /** Human-readable display name */
    val displayName: String,
    /** Drawable resource ID */
    val resId: Int,
    /** Mapped package, or null if unmapped */
    val mappedPackage: String?,
    /** Mapped activity, or null */
    val mappedActivity: String?,
    /** True if this icon is in the top-240 list */
    val isTop240: Boolean,
    /** Category badge */
    val category: String
)
