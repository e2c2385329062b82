/*
 * Draws the body of one profile row inside a caller's Row. It shows an icon tile, the profile name
 * with a summary of its output and input devices, and a check mark when the profile is active. The
 * RowScope is passed in so the text column can take the remaining width.
 */
package com.zenvolix.host.features.audio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioProfile
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.theme.StudioTokens
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Volume2

internal class ProfileRowContent(
    private val profile: AudioProfile,
    private val tokens: StudioTokens,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        StudioIconTile(
            icon = Lucide.Volume2,
            tint = Color(0xFFEC4899),
            size = 34.dp,
            iconSize = 16.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1 makes the column fill the space left after the tile, the spacer and the
        // optional check icon. This pushes the check to the row's end.
        Column(with(scope) { Modifier.weight(1.0f) }) {
            Text(
                profile.name,
                style = MaterialTheme.typography.titleSmall,
            )
            // Output and input device names, falling back to "any" when no device type is set
            Text(
                text = "${profile.outputDeviceType?.friendlyName ?: "Any Out"} \u00B7 ${profile.inputDeviceType?.friendlyName ?: "Any In"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Nothing is drawn here for inactive profiles, and the weighted column takes that space
        // instead.
        if (profile.isActive) {
            Icon(Lucide.Check, null, Modifier.size(16.dp), tokens.brandBright)
        }
    }
}
