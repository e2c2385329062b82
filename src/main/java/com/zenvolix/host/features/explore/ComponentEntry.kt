/*
 * Describes one app component together with the app that owns it, with kind telling which of the
 * four types it is.
 */
package com.zenvolix.host.features.explore

data class ComponentEntry(
    val appName: String,
    val packageName: String,
    val className: String,
    val shortName: String,
    val kind: ComponentKind,
    val exported: Boolean,
    val enabled: Boolean,
    val permission: String? = null,
    val isSystemApp: Boolean = false,
    val authority: String? = null,
)
