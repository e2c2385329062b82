/*
 * Renders the host's main control screen as one scrolling Compose list, driven entirely by the
 * state flows that MainViewModel exposes. Each flow is collected into a delegated value, and every
 * user action goes back through a view-model method; the screen itself keeps only unsaved text
 * inputs and the delete-confirmation step. Cards appear or vanish depending on sign-in, preview
 * track and accessibility state, and the account-deletion flow is hoisted so its state can be
 * reset from the parent. Small pure helpers turn the socket, session and presence states into the
 * strings shown, and RowScope helpers hold the reusable button bodies.
 */
package com.zenvolix.host.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.IdCard
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MonitorPlay
import com.composables.icons.lucide.Server
import com.composables.icons.lucide.ShieldAlert
import com.composables.icons.lucide.Smartphone
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.User
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.RtdbPresenceState
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.ui.AccountActionState
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import com.zenvolix.host.ui.ServerHealthState
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioStatusDot
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.ZenvolixPalette
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The remote-control host: sign in, name this device, point it at a Zenvolix server and go
 * online. Socket, session and presence record each show their own state, so a host whose record
 * is online but whose socket is still connecting shows both facts rather than one blended label.
 */
@Composable
fun ZenvolixScreen(
    viewModel: MainViewModel,
    onSignIn: () -> Unit,
    onNavigateToPrivilege: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used for the Save URL toast and to launch the local-test activity; AccountDeletion reads its
    // own copy for the re-auth delete call.
    val context = LocalContext.current
    // Each collectAsState subscribes for as long as this screen stays composed, so a new value
    // recomposes only what reads it; the values below are read through these delegates and never
    // written.
    val authState by viewModel.authState.collectAsState()
    val socketState by viewModel.socketState.collectAsState()
    val sessionState by viewModel.sessionState.collectAsState()
    val presenceState by viewModel.rtdbPresenceState.collectAsState()
    val permissions by viewModel.permissions.collectAsState()
    val deviceName by viewModel.deviceName.collectAsState()
    val deviceId by viewModel.deviceId.collectAsState()
    val serverBaseUrl by viewModel.serverBaseUrl.collectAsState()
    val serverHealth by viewModel.serverHealth.collectAsState()
    val accountAction by viewModel.accountActionState.collectAsState()
    val previewTrack by viewModel.localPreviewTrack.collectAsState()
    val previewEglContext by viewModel.localPreviewEglContext.collectAsState()

    // The fields start from the stored values and follow them when they change (the normalised id
    // after Save Identity, a URL saved elsewhere); typing edits only the local copy.
    var nameInput by remember(deviceName) { mutableStateOf(deviceName) }
    var idInput by remember(deviceId) { mutableStateOf(deviceId) }
    var urlInput by remember(serverBaseUrl) { mutableStateOf(serverBaseUrl) }
    // Not keyed on anything: it holds the Save URL validation message until the URL field is
    // edited again, and while set it replaces the health result line.
    var urlError by remember { mutableStateOf<String?>(null) }
    var displayNameInput by remember(authState.displayName) { mutableStateOf(authState.displayName) }
    // These two live here rather than inside AccountDeletion so the sign-out effect below can
    // clear them; AccountDeletion only receives them with setters.
    var confirmDelete by remember { mutableStateOf(false) }
    var reauthPassword by remember { mutableStateOf("") }

    // Only a stopped service leaves the socket Disconnected: while it errors or reconnects the
    // service still runs, and Go Offline is what stops it.
    val isOnline = socketState !is SocketConnectionState.Disconnected
    // AwaitingScreenCaptureConsent, Idle and Error count as inactive, so in those states the
    // second button offers the local test instead of Stop Stream.
    val isSessionActive = sessionState is HostSessionState.Connecting ||
        sessionState is HostSessionState.Streaming ||
        sessionState is HostSessionState.LocalTestStreaming

    // A finished deletion signs the user out, which hides the account card; the confirmation is
    // reset so a later account doesn't open with it showing.
    LaunchedEffect(authState.isSignedIn) {
        // The effect also runs on first composition; starting signed out then just rewrites the
        // initial values, so it is harmless.
        if (!authState.isSignedIn) {
            confirmDelete = false
            reauthPassword = ""
        }
    }

    // Every entry is an item block declared under a plain Kotlin if, so a card that is hidden is
    // simply absent from the list rather than drawn empty.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            // Only the four fixed cards get entrance indices 0 to 3; the preview and accessibility
            // entries appear without the staggered animation.
            StaggeredEntrance(index = 0) {
                StudioHeroCard(
                    accentColor = if (socketState is SocketConnectionState.Registered) {
                        ZenvolixPalette.emerald500
                    } else ZenvolixPalette.indigo500,
                ) {
                    StudioStatusDot(
                        label = if (authState.isSignedIn) socketLabel(socketState) else "Signed out",
                        tone = when (socketState) {
                            SocketConnectionState.Registered -> StatusTone.SUCCESS
                            is SocketConnectionState.Error -> StatusTone.ERROR
                            SocketConnectionState.Disconnected -> StatusTone.NEUTRAL
                            else -> StatusTone.WARNING
                        },
                        pulse = isOnline,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("Zenvolix Host", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        if (authState.isSignedIn) "Signed in as ${authState.email}" else "Sign in to control this device from anywhere",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The three rows read three separate flows, so, for example, Registered, Idle
                    // and online_ready can show side by side.
                    HostStateLine("Socket", socketLabel(socketState))
                    HostStateLine("Session", sessionLabel(sessionState))
                    HostStateLine("Presence", presenceLabel(presenceState))
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sign-in is checked before isOnline, so a signed-out user sees Sign In
                        // even if the socket is not Disconnected.
                        if (!authState.isSignedIn) {
                            ZenvolixPrimaryButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
                                SignInButtonContent()
                            }
                        } else if (isOnline) {
                            ZenvolixSecondaryButton(
                                onClick = { viewModel.toggleRemotePresenceService(false) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { GoOfflineButtonContent() }
                        } else {
                            ZenvolixPrimaryButton(
                                onClick = { viewModel.toggleRemotePresenceService(true) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { StartHostPresenceButtonContent() }
                        }
                        // One stream at a time: while one runs the button stops it, otherwise the
                        // local test captures this screen into the preview below, with no peer.
                        if (isSessionActive) {
                            // A method reference, so the button calls stopActiveSession with no
                            // extra work for whichever kind of stream is running.
                            ZenvolixPrimaryButton(onClick = viewModel::stopActiveSession, modifier = Modifier.fillMaxWidth()) {
                                StopStreamButtonContent()
                            }
                        } else {
                            ZenvolixSecondaryButton(
                                onClick = { context.startActivity(ScreenCapturePromptActivity.createLocalTestIntent(context)) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(Lucide.MonitorPlay, null, modifier = Modifier.size(15.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Local Stream Test", style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                }
            }
        }

        // Copied into a local val because a delegated property cannot be smart cast; the local
        // lets LocalPreview receive a non-null VideoTrack.
        val track = previewTrack
        // The card exists only while a track is published, so it disappears as soon as the view
        // model clears the track.
        if (track != null) {
            item {
                StudioSurfaceCard {
                    Text("Local Preview", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    // A new track or EGL context gets a new renderer: one is bound for life to
                    // the context it was initialised with.
                    key(track, previewEglContext) {
                        LocalPreview(track, previewEglContext)
                    }
                }
            }
        }

        // Remote input goes through the accessibility service; without it a controller can watch
        // but not touch, so the gap is pointed out here rather than discovered mid-session.
        if (!permissions.accessibilityEnabled) {
            item {
                StudioNestedTile(onClick = onNavigateToPrivilege) {
                    StudioIconTile(icon = Lucide.ShieldAlert, tint = ZenvolixPalette.amber500, size = 36.dp, iconSize = 16.dp)
                    Spacer(Modifier.width(12.dp))
                    // weight works here because the tile's content is a RowScope; the text column
                    // takes the width left after the icon and spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Remote control needs Accessibility", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Open Access to grant it",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        item {
            StaggeredEntrance(index = 1) {
                StudioSurfaceCard {
                    Text("Device Identity", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    StudioTextField(value = nameInput, onValueChange = { nameInput = it }, label = "Device Name", leadingIcon = Lucide.Smartphone)
                    Spacer(Modifier.height(8.dp))
                    StudioTextField(value = idInput, onValueChange = { idInput = it }, label = "Device ID", leadingIcon = Lucide.IdCard)
                    Spacer(Modifier.height(12.dp))
                    ZenvolixPrimaryButton(
                        onClick = { viewModel.updateDeviceIdentity(nameInput, idInput) },
                        modifier = Modifier.fillMaxWidth(),
                        height = 44.dp,
                    ) { SaveIdentityButtonContent() }
                }
            }
        }

        item {
            StaggeredEntrance(index = 2) {
                StudioSurfaceCard {
                    Text("Zenvolix Server", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    StudioTextField(
                        value = urlInput,
                        onValueChange = {
                            // A result belongs to the URL it was measured on, so an edit drops it.
                            urlInput = it
                            urlError = null
                            viewModel.resetServerHealth()
                        },
                        label = "Server URL",
                        placeholder = "https://signal.example.com",
                        leadingIcon = Lucide.Server,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ZenvolixSecondaryButton(
                            onClick = { viewModel.testServerHealth(urlInput) },
                            modifier = Modifier.weight(1f),
                            height = 40.dp,
                        ) { TestHealthButtonContent() }
                        ZenvolixPrimaryButton(
                            onClick = {
                                // The same rule testServerHealth applies, so a URL the socket
                                // could never reach is refused before it is stored.
                                if (AppPreferences.isValidServerUrl(urlInput)) {
                                    // When the stored value changes, remember(serverBaseUrl)
                                    // re-seeds urlInput from it, so the field then shows whatever
                                    // form the view model stored.
                                    viewModel.saveServerUrl(urlInput)
                                    Toast.makeText(context, "Server URL saved", Toast.LENGTH_SHORT).show()
                                } else {
                                    // Nothing is saved on this branch; the message appears through
                                    // healthLine below, taking precedence over any health result.
                                    urlError = "URL must start with http:// or https://"
                                }
                            },
                            modifier = Modifier.weight(1f),
                            height = 40.dp,
                        ) { SaveUrlButtonContent() }
                    }
                    // A validation error wins over the health state. Example: typing
                    // signal.example.com and tapping Save URL sets urlError, so the line reads the
                    // http/https message in ERROR tone whatever serverHealth holds; with no error
                    // and Idle, healthLine is null and nothing is drawn.
                    val healthLine: Pair<String, StatusTone>? = urlError?.let { it to StatusTone.ERROR } ?: when (val health = serverHealth) {
                        ServerHealthState.Idle -> null
                        ServerHealthState.Checking -> "Checking server…" to StatusTone.NEUTRAL
                        // Example: "Healthy · Firebase yes · TURN no · 42 ms".
                        is ServerHealthState.Reachable -> "Healthy · Firebase ${yesNo(health.result.firebaseConfigured)} · " +
                            "TURN ${yesNo(health.result.turnConfigured)} · ${health.result.latencyMs} ms" to StatusTone.SUCCESS
                        is ServerHealthState.Unreachable -> health.message to StatusTone.ERROR
                    }
                    // The spacer is added with the line, so the Idle state leaves no empty gap
                    // under the buttons.
                    if (healthLine != null) {
                        Spacer(Modifier.height(10.dp))
                        StudioStatusDot(label = healthLine.first, tone = healthLine.second, pulse = false)
                    }
                }
            }
        }

        // The whole account card, including deletion, is composed only while signed in, which is
        // why the effect above can rely on it vanishing after deletion.
        if (authState.isSignedIn) {
            item {
                StaggeredEntrance(index = 3) {
                    StudioSurfaceCard {
                        Text("Account", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(
                            authState.email,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(10.dp))
                        StudioTextField(
                            value = displayNameInput,
                            onValueChange = { displayNameInput = it },
                            label = "Display Name",
                            leadingIcon = Lucide.User,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ZenvolixSecondaryButton(
                                onClick = { viewModel.updateProfileDisplayName(displayNameInput) },
                                modifier = Modifier.weight(1f),
                                height = 40.dp,
                            ) { Text("Save Name", style = MaterialTheme.typography.labelMedium) }
                            ZenvolixSecondaryButton(
                                onClick = viewModel::signOut,
                                modifier = Modifier.weight(1f),
                                height = 40.dp,
                            ) { SignOutButtonContent() }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Receives the hoisted confirmation flag and password with their setters,
                        // so all deletion state lives in ZenvolixScreen.
                        AccountDeletion(
                            viewModel = viewModel,
                            accountAction = accountAction,
                            isPasswordUser = authState.isPasswordUser,
                            confirming = confirmDelete,
                            onConfirmingChange = { confirmDelete = it },
                            password = reauthPassword,
                            onPasswordChange = { reauthPassword = it },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The first tap only asks; the second deletes without re-authenticating. Firebase refuses that
 * when the sign-in is old (RequiresReauth), and the retry then carries the password, or goes
 * through Google again for a Google account.
 */
@Composable
private fun AccountDeletion(
    viewModel: MainViewModel,
    accountAction: AccountActionState,
    isPasswordUser: Boolean,
    confirming: Boolean,
    onConfirmingChange: (Boolean) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // The status area above the buttons mirrors accountAction; Idle draws nothing, and only
    // RequiresReauth may add an input.
    when (accountAction) {
        AccountActionState.Idle -> Unit
        AccountActionState.Working -> StudioStatusDot(label = "Working…", tone = StatusTone.NEUTRAL)
        is AccountActionState.Error -> StudioStatusDot(label = accountAction.message, tone = StatusTone.ERROR, pulse = false)
        is AccountActionState.RequiresReauth -> {
            StudioStatusDot(label = accountAction.hint, tone = StatusTone.WARNING, pulse = false)
            // Only password accounts get the field; other accounts see just the hint, and their
            // retry passes no password.
            if (isPasswordUser) {
                Spacer(Modifier.height(8.dp))
                StudioTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = "Password",
                    leadingIcon = Lucide.Lock,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        }
    }
    // The gap is added only when a status was drawn above, keeping Idle flush with the button.
    if (accountAction !is AccountActionState.Idle) Spacer(Modifier.height(8.dp))
    // First phase: a single Delete Account button. Tapping it clears any earlier action state
    // first, so an old error or reauth hint does not greet the new confirmation.
    if (!confirming) {
        ZenvolixSecondaryButton(
            onClick = {
                viewModel.resetAccountActionState()
                onConfirmingChange(true)
            },
            modifier = Modifier.fillMaxWidth(),
            height = 40.dp,
        ) {
            Icon(Lucide.Trash2, null, modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(6.dp))
            Text("Delete Account", style = MaterialTheme.typography.labelMedium)
        }
        // Leaves the function early, so the warning text and the Cancel and Delete Forever row are
        // composed only while confirming.
        return
    }
    Text(
        "This removes the account and every device record under it.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cancel resets all three pieces, confirmation, typed password and action state, so
        // reopening starts from a clean first attempt.
        ZenvolixSecondaryButton(
            onClick = {
                onConfirmingChange(false)
                onPasswordChange("")
                viewModel.resetAccountActionState()
            },
            modifier = Modifier.weight(1f),
            height = 40.dp,
        ) { Text("Cancel", style = MaterialTheme.typography.labelMedium) }
        ZenvolixPrimaryButton(
            onClick = {
                if (accountAction is AccountActionState.RequiresReauth) {
                    // Example: a password user who typed x calls deleteAccount with x and the
                    // context; a Google user gets null for the password, so only the context
                    // drives re-authentication.
                    viewModel.deleteAccount(password.takeIf { isPasswordUser }, context)
                } else {
                    // The plain call is used for the first attempt and after an Error, since only
                    // RequiresReauth calls for credentials.
                    viewModel.deleteAccount()
                }
            },
            modifier = Modifier.weight(1f),
            height = 40.dp,
            isLoading = accountAction is AccountActionState.Working,
        ) { Text("Delete Forever", style = MaterialTheme.typography.labelMedium) }
    }
}

/**
 * A fixed 24dp row: the label takes the remaining width through weight, which pushes the value to
 * the right edge.
 */
@Composable
private fun HostStateLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The renderer shows the track the local test or a live session captures. The effect attaches
 * it, and ZenvolixPreviewDisposable detaches and releases it when the preview leaves.
 */
@Composable
private fun LocalPreview(track: VideoTrack, eglContext: EglBase.Context?) {
    val context = LocalContext.current
    // Remembered with no keys, so it is built and initialised once per composition of
    // LocalPreview; the caller's key() is what forces a new one for a new track or EGL context,
    // and the null argument passes no renderer events listener.
    val renderer = remember { SurfaceViewRenderer(context).apply { init(eglContext, null) } }
    // Keyed on both, so the sink is added when the preview enters; ZenvolixPreviewDisposable's
    // result is the handle run when the effect leaves.
    DisposableEffect(track, renderer) {
        track.addSink(renderer)
        ZenvolixPreviewDisposable(track, renderer)
    }
    // The factory returns the already remembered renderer rather than creating one, so the view
    // shown is the same one attached as a sink.
    AndroidView(factory = { renderer }, modifier = Modifier.fillMaxWidth().height(260.dp))
}

/**
 * Formats the Firebase and TURN flags in the health line.
 */
private fun yesNo(value: Boolean): String = if (value) "yes" else "no"

/**
 * An exhaustive when over the socket states; only Error carries extra text, its message appended
 * after the prefix.
 */
private fun socketLabel(state: SocketConnectionState): String = when (state) {
    SocketConnectionState.Registered -> "Registered"
    SocketConnectionState.Connected -> "Connected"
    SocketConnectionState.Connecting -> "Connecting"
    SocketConnectionState.Disconnected -> "Disconnected"
    is SocketConnectionState.Error -> "Error: ${state.message}"
}

/**
 * Connecting has no fixed label: the stage text carried by the state is shown as it is.
 */
private fun sessionLabel(state: HostSessionState): String = when (state) {
    HostSessionState.Idle -> "Idle"
    is HostSessionState.AwaitingScreenCaptureConsent -> "Awaiting capture consent"
    is HostSessionState.Connecting -> state.stage
    is HostSessionState.Streaming -> "Streaming to ${state.controllerDeviceId}"
    HostSessionState.LocalTestStreaming -> "Local test"
    is HostSessionState.Error -> state.message
}

// Synced shows the record's own wire value ("online_ready"), the word a controller reads.
private fun presenceLabel(state: RtdbPresenceState): String = when (state) {
    // Disconnected reads Not synced so the row never reuses the socket's Disconnected wording.
    RtdbPresenceState.Disconnected -> "Not synced"
    RtdbPresenceState.Connecting -> "Connecting"
    is RtdbPresenceState.Synced -> state.status.wireValue
    is RtdbPresenceState.Error -> "Error: ${state.message}"
}

/**
 * These RowScope extensions are the bodies of buttons whose content lambda is a row scope; the
 * 15dp icon and 6dp gap match the inline Local Stream Test body.
 */
@Composable
private fun RowScope.StopStreamButtonContent() {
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
 * The text-only bodies keep each button's label and type style in one place, used once each above.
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
 * Test Health and Save URL share a 40dp row, so their labels use the smaller labelMedium style.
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
