/*
 * Describes one selectable action by its label, icon and click callback, with a destructive flag
 * that defaults to false.
 */
package com.zenvolix.host.ui.design

import androidx.compose.ui.graphics.vector.ImageVector

data class SelectionAction(
    val label: String,
    val icon: ImageVector,
    val isDestructive: Boolean = false,
    val onClick: () -> Unit,
)
