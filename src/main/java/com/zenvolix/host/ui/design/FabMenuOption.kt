/*
 * Bundles the text, optional subtitle, icon, tint colour and click callback for one menu entry.
 */
package com.zenvolix.host.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class FabMenuOption(
    val label: String,
    val subtitle: String? = null,
    val icon: ImageVector,
    val tint: Color,
    val onClick: () -> Unit,
)
