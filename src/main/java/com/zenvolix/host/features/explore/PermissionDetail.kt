/*
 * Holds one permission's name, display title, description, category and grant state.
 */
package com.zenvolix.host.features.explore

data class PermissionDetail(
    val name: String,
    val friendlyTitle: String,
    val description: String,
    val category: String,
    val isGranted: Boolean
)
