package com.zenvolix.host.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only a 4 dp leading gap is drawn before the label; no icon is emitted here.
 */
@Composable
private fun RowScope.ContinueWithGoogleButtonContent() {
    Spacer(Modifier.width(4.dp))
    Text("Continue with Google", style = MaterialTheme.typography.labelLarge)
}
