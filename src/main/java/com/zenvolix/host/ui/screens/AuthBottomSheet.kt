/*
 * Shows a bottom sheet for signing in or creating a host account, driven by the `authState` flow
 * of `MainViewModel`. Form fields live in local Compose state and are read only when a button is
 * clicked, which calls either `signIn` or `signInWithGoogle`. The loading flag, error message and
 * signed-in flag flow back through `authState` to disable the Google button, show the error and
 * close the sheet.
 */
package com.zenvolix.host.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioSegmentedPill
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioTextField
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.EyeOff
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mail
import com.composables.icons.lucide.User

@Composable
internal fun AuthBottomSheet(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Read here because `LocalContext` can only be read during composition, not inside the click
    // lambda that hands it to `signInWithGoogle`.
    val context = LocalContext.current
    // Each new emission recomposes the sheet, so loading, error and signed-in changes show up
    // without any manual refresh.
    val authState by viewModel.authState.collectAsState()
    // 0 = sign in, 1 = create account
    var mode by remember { mutableStateOf(0) }
    // These values survive recomposition and mode switches, so typed text is kept when toggling
    // between the two segments.
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }

    // Keyed on the flag alone, so the effect reruns only when it changes; if the sheet opens while
    // already signed in, it closes at once.
    LaunchedEffect(authState.isSignedIn) {
        if (authState.isSignedIn) onDismiss()
    }

    StudioBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Zenvolix Host Account",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // Clearing the error on every switch stops a message from the previous mode's attempt
            // from showing under the other mode.
            StudioSegmentedPill(
                options = listOf("Sign In", "Create Account"),
                selectedIndex = mode,
                onSelected = { mode = it; viewModel.clearAuthError() }
            )
            // Only hides the field. A name typed in create mode stays in `displayName` and is
            // still passed to `signIn` after switching back to sign in.
            if (mode == 1) {
                StudioTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = "Display Name",
                    leadingIcon = Lucide.User
                )
            }
            StudioTextField(
                value = email,
                onValueChange = { email = it },
                label = "Email",
                leadingIcon = Lucide.Mail,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            StudioTextField(
                value = password,
                onValueChange = { password = it },
                label = "Password",
                leadingIcon = Lucide.Lock,
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        Icon(
                            imageVector = if (showPassword) Lucide.EyeOff else Lucide.Eye,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp)
                        )
                    }
                },
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
            )
            // A null or blank message renders nothing, so clearing the error to an empty string
            // also hides the dot.
            authState.errorMessage?.takeIf { it.isNotBlank() }?.let { error ->
                StudioStatusDot(label = error, tone = StatusTone.ERROR)
            }
            // The create flag is derived from the segment index, for example `mode` 1 gives
            // `true`. Email and password are passed exactly as typed.
            ZenvolixPrimaryButton(
                onClick = { viewModel.signIn(email, password, mode == 1, displayName) },
                modifier = Modifier.fillMaxWidth(),
                isLoading = authState.loading
            ) {
                Text(
                    text = if (mode == 1) "Create Host Account" else "Sign In",
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // Disabled while a request is loading, so a Google flow cannot be started on top of a
            // pending email sign-in.
            ZenvolixSecondaryButton(
                onClick = { viewModel.signInWithGoogle(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !authState.loading
            ) {
                Icon(Lucide.Globe, null, Modifier.size(16.dp))
                ContinueWithGoogleButtonContent()
            }
        }
    }
}

/**
 * The `RowScope` receiver means this can only be called from a row-scoped content lambda, such as
 * the secondary button's content above.
 */
@Composable
private fun RowScope.ContinueWithGoogleButtonContent() {
    // A small gap after the globe icon so the label doesn't touch it.
    Spacer(Modifier.width(4.dp))
    Text("Continue with Google", style = MaterialTheme.typography.labelLarge)
}
