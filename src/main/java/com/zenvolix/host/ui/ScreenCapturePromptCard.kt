/*
 * Renders a full-screen, centred approval card whose icon, title, body text and button label
 * depend on isLocalTest. Only a remote request shows the controller and session ids. The card
 * holds no state: approving and declining are left entirely to the callbacks the caller passes in.
 */
package com.zenvolix.host.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MonitorPlay
import com.composables.icons.lucide.X

/**
 * The consent card behind the system's screen-capture dialog: it names who asked, and stays on
 * screen when that dialog is dismissed without an answer, so the user can still approve (which
 * opens the dialog again) or decline (which tells the controller).
 */
@Composable
fun ScreenCapturePromptCard(
    isLocalTest: Boolean,
    sessionId: String,
    requesterDeviceId: String,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The opaque background hides whatever lies behind the card.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(24.dp)) {
            // The card fills narrow screens and stops at 420dp on wide ones.
            Card(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The icon is decorative; the title beside it carries the meaning, so it has
                    // no content description.
                    Icon(
                        if (isLocalTest) Lucide.MonitorPlay else Lucide.Cast,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(32.dp)
                    )
                    Text(
                        if (isLocalTest) "Local Screen Share Test" else "Incoming Screen Share Request",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        if (isLocalTest) {
                            "Preview your screen capture on this device. Nothing leaves the phone."
                        } else {
                            "A Zenvolix controller wants to see and control this screen. Android asks " +
                                "for capture consent next."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The local test has no requester or session, so the id lines are left out
                    // entirely.
                    if (!isLocalTest) {
                        // A push-only wake may not know the requesting device yet.
                        Text(
                            "Controller: " + requesterDeviceId.ifBlank { "waiting for the server" },
                            style = MaterialTheme.typography.labelLarge
                        )
                        // A blank session id is shown as "unknown" rather than as an empty label.
                        Text(
                            "Session: " + sessionId.ifBlank { "unknown" },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Both buttons sit at the trailing edge, with Decline first and the approving
                    // action last.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        OutlinedButton(onClick = onDecline) {
                            Icon(Lucide.X, null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Decline", style = MaterialTheme.typography.labelLarge)
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = onApprove) {
                            Icon(Lucide.Cast, null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(6.dp))
                            // The label matches the request type, so the local test never reads as
                            // sharing with someone else.
                            Text(if (isLocalTest) "Start Test" else "Share Screen", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }
}
