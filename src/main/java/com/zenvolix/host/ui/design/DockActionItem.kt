/*
 * Describes one dock button: its id, label, icon, display flags and the callback run on click.
 */
package com.zenvolix.host.ui.design

import androidx.compose.ui.graphics.vector.ImageVector

data class DockActionItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val isActive: Boolean = false,
    val isPrimary: Boolean = false,
    val isLoading: Boolean = false,
    val isSpinning: Boolean = false,
    val onClick: () -> Unit
)
