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
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Square

/**
 * Icon buttons in this file share a 15 dp icon and a 6 dp gap, so their labels line up.
 */
@Composable
private fun RowScope.StopStreamButtonContent() {
    // contentDescription is null because the adjacent text already gives the button its accessible
    // name.
    Icon(Lucide.Square, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(6.dp))
    Text("Stop Stream", style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun RowScope.SignInButtonContent() {
    Icon(Lucide.Cast, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(6.dp))
    Text("Sign In to Zenvolix", style = MaterialTheme.typography.labelLarge)
}

/**
 * Text-only content; the RowScope receiver still lets it fill a Button's content slot.
 */
@Composable
private fun RowScope.GoOfflineButtonContent() {
    Text("Go Offline", style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun RowScope.StartHostPresenceButtonContent() {
    Text("Start Host Presence", style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun RowScope.SaveIdentityButtonContent() {
    Text("Save Identity", style = MaterialTheme.typography.labelLarge)
}

/**
 * Uses labelMedium like Save URL, a smaller style than the labelLarge used elsewhere in this file.
 */
@Composable
private fun RowScope.TestHealthButtonContent() {
    Text("Test Health", style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun RowScope.SaveUrlButtonContent() {
    Text("Save URL", style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun RowScope.SignOutButtonContent() {
    Icon(Lucide.LogOut, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(6.dp))
    Text("Sign Out", style = MaterialTheme.typography.labelLarge)
}
