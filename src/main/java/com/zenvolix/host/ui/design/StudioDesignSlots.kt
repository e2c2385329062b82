/*
 * Provides two reusable composable lambdas as fields of a singleton object: a translucent rounded
 * drag handle 40 by 4 dp, and a small X icon centered in a box. @JvmField exposes each as a plain
 * static field instead of through a getter.
 */
package com.zenvolix.host.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

/**
 * Both slots take no parameters, so they fit anywhere a no-argument composable slot is expected;
 * the drag handle's color follows the current MaterialTheme at 30% opacity.
 */
internal object StudioDesignSlots {
    // Small rounded bar shown at the top of a sheet
    @JvmField
    val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 6.dp)
                .width(40.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f))
        )
    }

    // Centered "X" icon used to clear the current selection
    @JvmField
    val clearSelectionIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The white tint is fixed at 85% opacity and does not follow the theme;
            // contentDescription names the action for accessibility services.
            Icon(
                imageVector = Lucide.X,
                contentDescription = "Clear selection",
                modifier = Modifier.size(15.dp),
                tint = Color.White.copy(alpha = 0.85f)
            )
        }
    }
}
