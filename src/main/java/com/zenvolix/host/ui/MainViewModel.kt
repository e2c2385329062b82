package com.zenvolix.host.ui

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.AdbPairingService
import com.zenvolix.host.core.adb.AdbStatusSnapshot
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.DeviceDetails
import com.zenvolix.host.data.FirebaseConfigHelper
import com.zenvolix.host.data.IceServersClient
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionSnapshot
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.data.RtdbPresenceState
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.audio.AudioMatrixService
import com.zenvolix.host.features.battery.BatteryMonitorService
import com.zenvolix.host.features.battery.BatteryRepository
import com.zenvolix.host.features.battery.LiveBatteryState
import com.zenvolix.host.features.network.WifiShareServerHolder
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.SocketConnectionState
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Screen-facing state holder. It mirrors stored preferences and service state as StateFlows, and
 * routes auth, account, device-identity and module changes to Firebase, the presence service and
 * the session coordinator. Preference setters only persist the value; the UI sees it once the
 * matching flow emits.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val preferences = AppPreferences(appContext)
    private val iceServersClient = IceServersClient()
    private val adbEngine = AdbEngine.getInstance(appContext)
    private val batteryRepo = BatteryRepository.getInstance(appContext)

    private val _authState = MutableStateFlow(AuthUiState())
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()
    
    private val _accountActionState = MutableStateFlow<AccountActionState>(AccountActionState.Idle)
    val accountActionState: StateFlow<AccountActionState> = _accountActionState.asStateFlow()

    private var authListener: FirebaseAuth.AuthStateListener? = null

    private var permissionReturnJob: Job? = null

    /**
     * Captured once at construction; only refreshPermissions replaces it.
     */
    private val _permissions = MutableStateFlow(PermissionMonitor.snapshot(appContext))
    val permissions: StateFlow<PermissionSnapshot> = _permissions.asStateFlow()

    private val _storageSnapshot = MutableStateFlow(readStorageSnapshot())
    val storageSnapshot: StateFlow<StorageSnapshot> = _storageSnapshot.asStateFlow()

    // Mirrors the stored device id, falling back to a generated one while none is stored.
    val deviceId: StateFlow<String> = run {
        val source = preferences.deviceIdFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, "")
        // Starts empty, so collectors briefly see "" before collectDeviceId seeds the stored or
        // newly created id; a blank stored id never replaces it.
        val state = MutableStateFlow("")
        viewModelScope.launch { collectDeviceId(state, source) }
        state.asStateFlow()
    }
    val deviceName: StateFlow<String> = preferences.deviceNameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppPreferences.defaultDeviceName())
    val defaultDeviceId: String by lazy { preferences.defaultDeviceId() }
    val defaultDeviceName: String = AppPreferences.defaultDeviceName()
    val deviceDetails: DeviceDetails by lazy { DeviceDetails.collect(appContext) }

    private val _serverHealth = MutableStateFlow<ServerHealthState>(ServerHealthState.Idle)
    val serverHealth: StateFlow<ServerHealthState> = _serverHealth.asStateFlow()
    val serverBaseUrl: StateFlow<String> = preferences.serverBaseUrlFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val onboardingCompleted: StateFlow<Boolean> = preferences.onboardingCompletedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ── Design / navigation preferences ──────────────────────────────────────*
    val themeMode: StateFlow<ThemeMode> = preferences.themeModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    val accentPreset: StateFlow<AccentPreset> = preferences.accentPresetFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AccentPreset.EMERALD)
    val pinnedRoutes: StateFlow<List<String>> = preferences.pinnedRoutesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppPreferences.DEFAULT_PINNED_ROUTES)
    val enabledModules: StateFlow<Set<String>> = preferences.enabledModulesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppPreferences.DEFAULT_ENABLED_MODULES)
    val keepScreenAwake: StateFlow<Boolean> = preferences.keepScreenAwakeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ── Settings ──────────────────────────────────────────────────────────────
    val autoToggleAccessibility : StateFlow<Boolean> = preferences.autoToggleAccessibilityFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val autoSwitchIme : StateFlow<Boolean> = preferences.autoSwitchImeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val filesShowHidden: StateFlow<Boolean> = preferences.filesShowHiddenFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val filesConfirmDelete: StateFlow<Boolean> = preferences.filesConfirmDeleteFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val filesEditorFontSize: StateFlow<Int> = preferences.filesEditorFontSizeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 13)
    val exploreDefaultAdb: StateFlow<Boolean> = preferences.exploreDefaultAdbFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val wifiPort: StateFlow<Int> = preferences.wifiPortFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 8080)
    val wifiAllowUploads: StateFlow<Boolean> = preferences.wifiAllowUploadsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val wifiRequirePin: StateFlow<Boolean> = preferences.wifiRequirePinFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val wifiCustomPin: StateFlow<String> = preferences.wifiCustomPinFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val batteryThermalThreshold: StateFlow<Float> = preferences.batteryThermalThresholdFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 42f)

    // ── Live runtime state from services ─────────────────────────────────────*
    val adbStatus: StateFlow<AdbStatusSnapshot> = adbEngine.status
    val liveBattery: StateFlow<LiveBatteryState> = batteryRepo.liveState
    val wifiShareRunning: StateFlow<Boolean> = WifiShareServerHolder.getInstance().serverRunning
    val audioServiceRunning: StateFlow<Boolean> = AudioMatrixService.isServiceRunning()
    val batteryMonitorRunning: StateFlow<Boolean> = BatteryMonitorService.isRunning

    val rtdbPresenceState: StateFlow<RtdbPresenceState> = HostSessionCoordinator.rtdbPresenceManager.state
    val socketState: StateFlow<SocketConnectionState> = HostSessionCoordinator.socketSignalingClient.state
    val sessionState: StateFlow<HostSessionState> = HostSessionCoordinator.sessionState

    val localPreviewTrack: StateFlow<VideoTrack?> = HostSessionCoordinator.localPreviewTrack
    val localPreviewEglContext: StateFlow<EglBase.Context?> = HostSessionCoordinator.localPreviewEglContext

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below the flow declarations. refreshFirebaseAndAuth reads enabledModules.value, which would
     * not yet exist if this ran earlier. Until the stored set first emits, that value is
     * DEFAULT_ENABLED_MODULES.
     */
    init {
        batteryRepo.startMonitoring()
        refreshFirebaseAndAuth()
        refreshPermissions()
    }

    /**
     * Clears the pending return type so PermissionMonitor is not left expecting a return for a
     * screen that no longer exists. The listener is removed only when Firebase can be initialized;
     * otherwise FirebaseAuth.getInstance() could not be called.
     */
    override fun onCleared() {
        batteryRepo.stopMonitoring()
        permissionReturnJob?.cancel()
        PermissionMonitor.setPendingReturnType(null)
        authListener?.let { listener ->
            if (FirebaseConfigHelper.ensureInitialized(appContext)) {
                FirebaseAuth.getInstance().removeAuthStateListener(listener)
            }
        }
        super.onCleared()
    }

    private suspend fun collectDeviceId(mutable: MutableStateFlow<String>, flow: StateFlow<String>) {
        // Seeds the state with the stored or newly created id before collecting, so it is set even if
        // the flow only emits blanks.
        mutable.value = preferences.getOrCreateDeviceId()
        flow.collect(MainViewModelDeviceIdCollector(mutable))
    }

    fun refreshStorage() { _storageSnapshot.value = readStorageSnapshot() }

    /**
     * Any StatFs failure yields the default StorageSnapshot instead of throwing. Sizes are binary
     * gigabytes: 64,000,000,000 bytes / 1024³ ≈ 59.6.
     */
    private fun readStorageSnapshot(): StorageSnapshot = runCatching {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val total = stat.totalBytes / (1024.0 * 1024.0 * 1024.0)
        val avail = stat.availableBytes / (1024.0 * 1024.0 * 1024.0)
        StorageSnapshot(freeGb = avail, totalGb = total)
    }.getOrDefault(StorageSnapshot())

    fun refreshFirebaseAndAuth() {
        val status = FirebaseConfigHelper.getStatus(appContext)
        // The state is replaced rather than copied, so user fields from an earlier signed-in state
        // do not survive.
        if (!status.isConfigured) {
            _authState.value = AuthUiState(isFirebaseConfigured = false, configStatus = status, isSignedIn = false)
            return
        }
        val auth = FirebaseAuth.getInstance()
        // The listener is registered only once per view model. Later calls take the else branch
        // and re-read currentUser directly. The listener keeps the config status read when it was
        // registered.
        if (authListener == null) {
            authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
                val user = firebaseAuth.currentUser
                _authState.value = _authState.value.copy(
                    isFirebaseConfigured = true,
                    configStatus = status,
                    isSignedIn = user != null,
                    uid = user?.uid.orEmpty(),
                    email = user?.email.orEmpty(),
                    displayName = user?.displayName.orEmpty(),
                    isPasswordUser = user?.providerData?.any { it.providerId == "password" } == true,
                )
                // Runs on every auth callback for a signed-in user, so RemotePresenceService.start
                // can be called repeatedly.
                if (user != null && enabledModules.value.contains("zenvolix")) RemotePresenceService.start(appContext)
            }
            auth.addAuthStateListener(authListener!!)
        } else {
            val user = auth.currentUser
            _authState.value = _authState.value.copy(
                isFirebaseConfigured = true,
                configStatus = status,
                isSignedIn = user != null,
                uid = user?.uid.orEmpty(),
                email = user?.email.orEmpty(),
                displayName = user?.displayName.orEmpty(),
                isPasswordUser = user?.providerData?.any { it.providerId == "password" } == true,
            )
            if (user != null && enabledModules.value.contains("zenvolix")) RemotePresenceService.start(appContext)
        }
    }

    fun refreshPermissions() {
        val snapshot = PermissionMonitor.snapshot(appContext)
        _permissions.value = snapshot
        adbEngine.refreshPermissionFlags()
        val keyguard = appContext.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager is reported as unlocked.
        val locked = keyguard?.isKeyguardLocked == true
        HostSessionCoordinator.rtdbPresenceManager.updatePermissions(snapshot)
        HostSessionCoordinator.rtdbPresenceManager.updateLockState(locked)
    }

    fun watchPermissionAndReturn(type: PermissionType) {
        // Only one watch at a time: any earlier watch is cancelled before the new type is checked.
        // An already-granted permission clears the pending type and starts no watch.
        permissionReturnJob?.cancel()
        if (PermissionMonitor.isGranted(appContext, type)) {
            PermissionMonitor.setPendingReturnType(null)
            return
        }
        PermissionMonitor.setPendingReturnType(type)
        permissionReturnJob = viewModelScope.launch {
            // The predicate always returns true, so every detected return is accepted.
            PermissionMonitor.watchPermissionReturn(viewModelScope, type) { true }
        }
    }

    fun cancelPermissionReturnWatch() {
        permissionReturnJob?.cancel()
        permissionReturnJob = null
        PermissionMonitor.setPendingReturnType(null)
    }

    // ── Theme & design ────────────────────────────────────────────────────────
    fun cycleThemeMode() {
        // Cycle order: SYSTEM → LIGHT → DARK → SYSTEM. The next value is based on the last emitted
        // mode.
        val next = when (themeMode.value) {
            ThemeMode.SYSTEM -> ThemeMode.LIGHT
            ThemeMode.LIGHT  -> ThemeMode.DARK
            ThemeMode.DARK   -> ThemeMode.SYSTEM
        }
        viewModelScope.launch { preferences.setThemeMode(next) }
    }

    fun setThemeMode(mode: ThemeMode) { viewModelScope.launch { preferences.setThemeMode(mode) } }

    fun setAccentPreset(preset: AccentPreset) {
        viewModelScope.launch { preferences.setAccentPreset(preset) }
    }

    fun setPinnedRoutes(routes: List<String>) {
        viewModelScope.launch { preferences.setPinnedRoutes(routes) }
    }

    fun setModuleEnabled(moduleId: String, enabled: Boolean) {
        viewModelScope.launch {
            // The preference is written before services are stopped or started. Re-enabling a
            // module restarts only the presence service, and only for a signed-in user. Other
            // modules start on their own screens.
            preferences.setModuleEnabled(moduleId, enabled)
            if (!enabled) stopDisabledModuleServices(moduleId)
            else if (moduleId == "zenvolix" && _authState.value.isSignedIn) RemotePresenceService.start(appContext)
        }
    }

    fun setEnabledModules(modules: Set<String>) {
        viewModelScope.launch {
            preferences.setEnabledModules(modules)
            // Only these ids have services to stop. A new module with a service must be added here
            // and in stopDisabledModuleServices; unknown ids are ignored by both.
            listOf("zenvolix", "battery", "audio", "wifi_share", "shell").forEach { moduleId ->
                if (moduleId !in modules) stopDisabledModuleServices(moduleId)
            }
            if ("zenvolix" in modules && _authState.value.isSignedIn) RemotePresenceService.start(appContext)
        }
    }

    private fun stopDisabledModuleServices(moduleId: String) {
        when (moduleId) {
            "zenvolix" -> {
                // The peer is told the session is ending before the presence service goes away.
                HostSessionCoordinator.requestStopActiveSession(notifyPeer = true)
                RemotePresenceService.stop(appContext)
            }
            "battery" -> BatteryMonitorService.stop(appContext)
            "audio" -> AudioMatrixService.stop(appContext)
            "shell" -> AdbPairingService.stop(appContext)
            "wifi_share" -> WifiShareServerHolder.getInstance().stopServer()
        }
    }

    fun setKeepScreenAwake(enabled: Boolean) {
        viewModelScope.launch { preferences.setKeepScreenAwake(enabled) }
    }

    // ── Settings ──────────────────────────────────────────────────────────────
    fun setAutoToggleAccessibility(enabled: Boolean) {
        viewModelScope.launch { preferences.setAutoToggleAccessibility(enabled) }
    }

    fun setAutoSwitchIme(enabled: Boolean) {
        viewModelScope.launch { preferences.setAutoSwitchIme(enabled) }
    }

    fun setFilesShowHidden(enabled: Boolean) {
        viewModelScope.launch { preferences.setFilesShowHidden(enabled) }
    }

    fun setFilesConfirmDelete(enabled: Boolean) {
        viewModelScope.launch { preferences.setFilesConfirmDelete(enabled) }
    }

    fun setFilesEditorFontSize(sp: Int) {
        viewModelScope.launch { preferences.setFilesEditorFontSize(sp) }
    }

    fun setExploreDefaultAdb(enabled: Boolean) {
        viewModelScope.launch { preferences.setExploreDefaultAdb(enabled) }
    }

    fun setWifiPort(port: Int) {
        viewModelScope.launch { preferences.setWifiPort(port) }
    }

    fun setWifiAllowUploads(enabled: Boolean) {
        viewModelScope.launch { preferences.setWifiAllowUploads(enabled) }
    }

    fun setWifiRequirePin(enabled: Boolean) {
        viewModelScope.launch { preferences.setWifiRequirePin(enabled) }
    }

    fun setWifiCustomPin(pin: String) {
        viewModelScope.launch { preferences.setWifiCustomPin(pin) }
    }

    fun setBatteryThermalThreshold(celsius: Float) {
        viewModelScope.launch { preferences.setBatteryThermalThreshold(celsius) }
    }

    // ── Service control ───────────────────────────────────────────────────────
    fun toggleRemotePresenceService(start: Boolean) {
        if (start) RemotePresenceService.start(appContext)
        else {
            HostSessionCoordinator.requestStopActiveSession(notifyPeer = true)
            RemotePresenceService.stop(appContext)
        }
    }

    fun toggleLocalAccessibilityDirect(enable: Boolean): Boolean {
        // The permission snapshot is refreshed whether or not the toggle succeeded.
        val result = adbEngine.setRemoteAccessibilityEnabled(enable)
        refreshPermissions()
        return result
    }

    fun connectAdbAuto(onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val result = adbEngine.connectAuto()
            refreshPermissions()
            // viewModelScope dispatches on the main thread, so onResult can touch UI. The message
            // is null on success and may be null on failure.
            onResult(result.isSuccess, result.exceptionOrNull()?.message)
        }
    }

    fun grantSelfAdbPrivileges(onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            adbEngine.grantSelfPrivileges()
            refreshPermissions()
            // Reports the engine's status flag after the grant attempt, not a return value from
            // grantSelfPrivileges.
            onDone(adbEngine.status.value.hasWriteSecureSettings)
        }
    }

    // ── Device identity ───────────────────────────────────────────────────────
    fun updateDeviceIdentity(newName: String, newId: String) {
        // A blank name falls back to the default name.
        val cleanedName = newName.trim().ifBlank { AppPreferences.defaultDeviceName() }
        val cleanedId = AppPreferences.normalizeDeviceId(newId)
        viewModelScope.launch {
            val oldId = preferences.getOrCreateDeviceId()
            val uid = _authState.value.uid
            // An id that normalizes to fewer than 2 characters, or equals the current id, counts
            // as "no id change". Only the name is stored and pushed to presence in that case.
            if (cleanedId.length < 2 || cleanedId == oldId) {
                preferences.setDeviceName(cleanedName)
                HostSessionCoordinator.rtdbPresenceManager.updateDeviceName(cleanedName)
                return@launch
            }
            // The old presence node is removed under the current uid before the new id is stored.
            // Without a uid there is no node to remove.
            if (uid.isNotBlank()) HostSessionCoordinator.rtdbPresenceManager.removeOldDeviceNode(uid, oldId)
            preferences.setDeviceId(cleanedId)
            preferences.setDeviceName(cleanedName)
            // The presence service re-registers under the new id only for a signed-in user.
            if (_authState.value.isSignedIn) RemotePresenceService.refresh(appContext)
        }
    }

    // ── Account ───────────────────────────────────────────────────────────────
    fun resetAccountActionState() { _accountActionState.value = AccountActionState.Idle }

    fun updateProfileDisplayName(newName: String, onSuccess: () -> Unit = {}) {
        val cleaned = newName.trim()
        if (cleaned.isBlank()) {
            _accountActionState.value = AccountActionState.Error("Display name cannot be empty.")
            return
        }
        // With no current user the call returns silently and leaves the action state unchanged.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        viewModelScope.launch {
            _accountActionState.value = AccountActionState.Working
            try {
                user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(cleaned).build()).await()
                // Updated locally because the auth listener is not triggered by a profile change.
                _authState.value = _authState.value.copy(displayName = cleaned)
                _accountActionState.value = AccountActionState.Idle
                onSuccess()
            } catch (e: Throwable) {
                _accountActionState.value = AccountActionState.Error(e.message ?: "Failed to update display name")
            }
        }
    }

    fun deleteAccount(password: String? = null, activityContext: Context? = null) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid
        viewModelScope.launch {
            _accountActionState.value = AccountActionState.Working
            try {
                val email = user.email
                // Email credentials are used when a password is supplied. Otherwise Google is used
                // for non-password accounts when an activity context is available. If neither
                // applies, or no token comes back, deletion is attempted without
                // re-authentication. Firebase may then reject it as needing a recent login.
                if (!password.isNullOrBlank() && !email.isNullOrBlank()) {
                    user.reauthenticate(EmailAuthProvider.getCredential(email, password)).await()
                } else if (activityContext != null && !_authState.value.isPasswordUser) {
                    val idToken = requestGoogleIdToken(activityContext)
                    if (idToken != null) {
                        user.reauthenticate(GoogleAuthProvider.getCredential(idToken, null)).await()
                    }
                }
                // Session and presence are stopped before the account is deleted, so nothing keeps
                // publishing for this uid afterwards.
                HostSessionCoordinator.requestStopActiveSession(notifyPeer = true)
                RemotePresenceService.stop(appContext)
                // Runs before user.delete(), while still signed in as this uid. A failure here is
                // ignored so the account deletion still proceeds.
                runCatching { FirebaseDatabase.getInstance().getReference("/users/$uid").removeValue().await() }
                user.delete().await()
                // Onboarding is reset so the next launch starts from the beginning.
                preferences.setOnboardingCompleted(false)
                _accountActionState.value = AccountActionState.Idle
            } catch (_: FirebaseAuthRecentLoginRequiredException) {
                // The hint matches the re-authentication path the next attempt will take.
                val hint = if (_authState.value.isPasswordUser)
                    "Confirm your password to delete your account."
                else "Verify with Google again to delete your account."
                _accountActionState.value = AccountActionState.RequiresReauth(hint)
            } catch (e: Throwable) {
                _accountActionState.value = AccountActionState.Error(e.message ?: "Failed to delete account")
            }
        }
    }

    // ── Server ────────────────────────────────────────────────────────────────
    fun testServerHealth(rawUrl: String) {
        val normalized = AppPreferences.normalizeServerUrl(rawUrl)
        // A URL that fails validation is reported at once, with no network call.
        if (!AppPreferences.isValidServerUrl(normalized)) {
            _serverHealth.value = ServerHealthState.Unreachable("URL must start with http:// or https://")
            return
        }
        viewModelScope.launch {
            _serverHealth.value = ServerHealthState.Checking
            runCatching {
                val result = iceServersClient.checkHealth(normalized)
                if (result.ok) _serverHealth.value = ServerHealthState.Reachable(normalized, result)
                else _serverHealth.value = ServerHealthState.Unreachable("Server health check failed")
            }.onFailure { e ->
                _serverHealth.value = ServerHealthState.Unreachable(e.message ?: "Unable to reach server")
            }
        }
    }

    fun resetServerHealth() { _serverHealth.value = ServerHealthState.Idle }

    fun saveServerUrl(rawUrl: String) {
        viewModelScope.launch {
            // A saved URL may differ from the one last tested, so the health result is reset to
            // Idle. A signed-in user's presence service is refreshed to pick up the new server.
            preferences.setServerBaseUrl(rawUrl)
            _serverHealth.value = ServerHealthState.Idle
            if (_authState.value.isSignedIn) RemotePresenceService.refresh(appContext)
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────
    fun signIn(email: String, password: String, isCreateAccount: Boolean, displayName: String = "") {
        val trimmedEmail = email.trim()
        val trimmedName = displayName.trim()
        if (!_authState.value.isFirebaseConfigured) {
            _authState.value = _authState.value.copy(errorMessage = "Firebase is not configured. Add google-services.json first.")
            return
        }
        // Firebase rejects passwords shorter than 6 characters. The email is trimmed, but the
        // password is checked and sent exactly as typed.
        if (trimmedEmail.isEmpty() || password.length < 6) {
            _authState.value = _authState.value.copy(errorMessage = "Enter a valid email and password (6+ chars).")
            return
        }
        viewModelScope.launch {
            _authState.value = _authState.value.copy(loading = true, errorMessage = null)
            runCatching {
                val auth = FirebaseAuth.getInstance()
                if (isCreateAccount) {
                    val result = auth.createUserWithEmailAndPassword(trimmedEmail, password).await()
                    if (trimmedName.isNotBlank()) {
                        result.user?.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(trimmedName).build())?.await()
                        // Set locally because the auth listener may already have published the new
                        // user before the profile update.
                        _authState.value = _authState.value.copy(displayName = trimmedName)
                    }
                } else auth.signInWithEmailAndPassword(trimmedEmail, password).await()
                _authState.value = _authState.value.copy(loading = false, errorMessage = null)
                RemotePresenceService.start(appContext)
            }.onFailure { e ->
                _authState.value = _authState.value.copy(loading = false, errorMessage = e.message ?: "Authentication failed")
            }
        }
    }

    private suspend fun requestGoogleIdToken(activityContext: Context): String? {
        // default_web_client_id is a generated string resource looked up by name. getIdentifier
        // returns 0 when it is absent, and the code then fails with a clear message.
        val webClientId = appContext.resources
            .getIdentifier("default_web_client_id", "string", appContext.packageName)
            .takeIf { it != 0 }
            ?.let { appContext.getString(it) }
            .orEmpty()
        if (webClientId.isBlank()) throw IllegalStateException("Missing default_web_client_id in google-services.json.")
        val credentialManager = CredentialManager.create(activityContext)
        val response = try {
            // First lists every Google account on the device, with auto-select off so the user
            // always chooses.
            credentialManager.getCredential(
                activityContext,
                GetCredentialRequest.Builder()
                    .addCredentialOption(
                        GetGoogleIdOption.Builder()
                            .setFilterByAuthorizedAccounts(false)
                            .setServerClientId(webClientId)
                            .setAutoSelectEnabled(false)
                            .build()
                    ).build()
            )
        } catch (_: NoCredentialException) {
            // With no usable account, falls back to the Sign in with Google flow, which can add an
            // account.
            credentialManager.getCredential(
                activityContext,
                GetCredentialRequest.Builder()
                    .addCredentialOption(GetSignInWithGoogleOption.Builder(webClientId).build())
                    .build()
            )
        }
        val credential = response.credential
        // Only a Google ID token credential is accepted. Anything else becomes an error instead of
        // a bad token.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw IllegalStateException("Unexpected Google Sign-In credential type.")
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    fun signInWithGoogle(activityContext: Context) {
        if (!_authState.value.isFirebaseConfigured) {
            _authState.value = _authState.value.copy(errorMessage = "Firebase is not configured. Add google-services.json first.")
            return
        }
        viewModelScope.launch {
            _authState.value = _authState.value.copy(loading = true, errorMessage = null)
            runCatching {
                val idToken = requestGoogleIdToken(activityContext) ?: return@runCatching
                FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
                _authState.value = _authState.value.copy(loading = false, errorMessage = null)
                RemotePresenceService.start(appContext)
            }.onFailure { e ->
                if (e is GetCredentialCancellationException) {
                    _authState.value = _authState.value.copy(loading = false)
                    return@onFailure
                }
                val msg = when (e) {
                    is GoogleIdTokenParsingException -> e.message
                    else -> e.message ?: "Google Sign-In failed"
                }
                _authState.value = _authState.value.copy(loading = false, errorMessage = msg)
            }
        }
    }

    fun clearAuthError() { _authState.value = _authState.value.copy(errorMessage = null) }

    fun markOnboardingCompleted() {
        viewModelScope.launch { preferences.setOnboardingCompleted(true) }
    }

    fun stopActiveSession() {
        HostSessionCoordinator.requestStopActiveSession(notifyPeer = true)
    }

    fun signOut() {
        // Session and presence are stopped while the user is still authenticated. Firebase
        // sign-out is skipped when Firebase cannot be initialized. The auth listener then
        // publishes the signed-out state.
        HostSessionCoordinator.requestStopActiveSession(notifyPeer = true)
        RemotePresenceService.stop(appContext)
        if (FirebaseConfigHelper.ensureInitialized(appContext)) FirebaseAuth.getInstance().signOut()
        // Onboarding is reset so the next sign-in goes through it again.
        viewModelScope.launch { preferences.setOnboardingCompleted(false) }
    }
}

internal class MainViewModelDeviceIdCollector(
    private val mutable: MutableStateFlow<String>
) : FlowCollector<String> {
    /**
     * Blank emissions are dropped, so the last non-blank id is kept.
     */
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) mutable.value = value
    }
}
