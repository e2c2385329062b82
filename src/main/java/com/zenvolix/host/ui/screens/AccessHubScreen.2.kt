package com.zenvolix.host.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Terminal

/**
 * RowScope receiver means this is called only inside a row scope, such as a Button's content slot,
 * so children sit side by side.
 */
@Composable
private fun RowScope.OpenAdbTerminalButtonContent() {
    // Null description marks the icon decorative; the text label names the button for screen
    // readers.
    Icon(
        imageVector = Lucide.Terminal,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Open ADB Terminal", style = MaterialTheme.typography.labelMedium)
}
