/*
 * Backs a tools screen that controls a shared WiFi file-share server and browses an icon pack.
 * Server state comes straight from the server singleton, while the port, upload, PIN-required and
 * custom-PIN settings are mirrored from AppPreferences into local flows. Setters update a flow at
 * once and persist in a coroutine, and the collectors started in init copy stored values back.
 * Server start and stop, icon export and icon sharing report problems through one toast flow that
 * the UI clears with clearToast.
 */
package com.zenvolix.host.features.tools

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.features.icons.IconItem
import com.zenvolix.host.features.icons.IconPackRepository
import com.zenvolix.host.features.network.WifiShareServerHolder
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToolsViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext

    // WiFi share — delegates to the shared server singleton
    private val wifiServer = WifiShareServerHolder.getInstance()
    private val prefs = AppPreferences(appContext)

    val serverRunning: StateFlow<Boolean> = wifiServer.serverRunning
    val activePin: StateFlow<String?> = wifiServer.activePin
    val activeUrl: StateFlow<String?> = wifiServer.activeUrl
 
    private val _isWifiToggling = MutableStateFlow(false)
    val isWifiToggling: StateFlow<Boolean> = _isWifiToggling.asStateFlow()

    private val _portText = MutableStateFlow("8080")
    val portText: StateFlow<String> = _portText.asStateFlow()

    private val _allowUploads = MutableStateFlow(true)
    val allowUploads: StateFlow<Boolean> = _allowUploads.asStateFlow()

    private val _requirePin = MutableStateFlow(false)
    val requirePin: StateFlow<Boolean> = _requirePin.asStateFlow()

    private val _customPinText = MutableStateFlow("")
    val customPinText: StateFlow<String> = _customPinText.asStateFlow()

    /**
     * The first coroutine copies a one-time snapshot of every setting, and each collector below
     * then mirrors later changes from storage.
     */
    init {
        viewModelScope.launch {
            _portText.value = prefs.wifiPortFlow.first().toString()
            _allowUploads.value = prefs.wifiAllowUploadsFlow.first()
            _requirePin.value = prefs.wifiRequirePinFlow.first()
            _customPinText.value = prefs.wifiCustomPinFlow.first()
        }

        viewModelScope.launch {
            prefs.wifiPortFlow.collect {
                _portText.value = it.toString()
            }
        }
        viewModelScope.launch {
            prefs.wifiAllowUploadsFlow.collect {
                _allowUploads.value = it
            }
        }
        viewModelScope.launch {
            prefs.wifiRequirePinFlow.collect {
                _requirePin.value = it
            }
        }
        viewModelScope.launch {
            prefs.wifiCustomPinFlow.collect {
                _customPinText.value = it
            }
        }
    }

    /**
     * Shows any digit-only text of up to five digits, but persists it only when it is a valid
     * non-privileged port. For example, "80a80" becomes "8080" and is saved, while "80" is shown
     * but not saved.
     */
    fun setPortText(value: String) {
        val filtered = value.filter { it.isDigit() }.take(5)
        _portText.value = filtered
        filtered.toIntOrNull()?.let { port ->
            if (port in 1024..65535) {
                viewModelScope.launch {
                    prefs.setWifiPort(port)
                }
            }
        }
    }

    fun setAllowUploads(enabled: Boolean) {
        _allowUploads.value = enabled
        viewModelScope.launch {
            prefs.setWifiAllowUploads(enabled)
        }
    }

    fun setRequirePin(enabled: Boolean) {
        _requirePin.value = enabled
        viewModelScope.launch {
            prefs.setWifiRequirePin(enabled)
        }
    }

    /**
     * Persists every edit, including an empty string, so clearing the field also clears the stored
     * PIN.
     */
    fun setCustomPinText(value: String) {
        val filtered = value.filter { it.isDigit() }.take(8)
        _customPinText.value = filtered
        viewModelScope.launch {
            prefs.setWifiCustomPin(filtered)
        }
    }

    fun randomizePin() {
        // nextInt(9000) yields 0..8999, so the PIN is always four digits from 1000 to 9999.
        val random = (SecureRandom().nextInt(9000) + 1000).toString()
        setCustomPinText(random)
    }

    /**
     * The flag stays set until the start or stop call returns, so repeated taps are ignored during
     * that time.
     */
    fun toggleWifiServer() {
        if (_isWifiToggling.value) return

        viewModelScope.launch {
            _isWifiToggling.value = true
            if (serverRunning.value) {
                withContext(Dispatchers.IO) {
                    wifiServer.stopServer()
                }
            } else {
                // Unparsable text falls back to 8080, and out-of-range values are clamped, so "80"
                // starts on 1024 and "99999" starts on 65535.
                val port = _portText.value.toIntOrNull()?.coerceIn(1024, 65535) ?: 8080
                // A custom PIN is passed only when PIN is required and it has at least four
                // digits. Otherwise null is passed.
                val manualPin = if (_requirePin.value && _customPinText.value.length >= 4) _customPinText.value else null
                // This warns only when one to three digits were entered. An empty custom PIN with
                // PIN required passes null without a toast.
                if (_requirePin.value && _customPinText.value.isNotEmpty() && _customPinText.value.length < 4) {
                    _toastMessage.value = "Custom PIN needs 4-8 digits (using random PIN)"
                }

                val url = withContext(Dispatchers.IO) {
                    wifiServer.startServer(
                        port = port,
                        allowUploads = _allowUploads.value,
                        requirePin = _requirePin.value,
                        customPin = manualPin
                    )
                }
                // The server call returns null when it fails to start, and a failed start leaves
                // serverRunning as it was.
                if (url == null) {
                    _toastMessage.value = "Failed to start HTTP server on port $port"
                }
            }
            _isWifiToggling.value = false
        }
    }

    // Shared toast message, reset through clearToast()
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    fun clearToast() { _toastMessage.value = null }

    private val _icons = MutableStateFlow<List<IconItem>>(emptyList())
    val icons: StateFlow<List<IconItem>> = _icons.asStateFlow()

    private val _iconsLoading = MutableStateFlow(false)
    val iconsLoading: StateFlow<Boolean> = _iconsLoading.asStateFlow()

    private val _iconQuery = MutableStateFlow("")
    val iconQuery: StateFlow<String> = _iconQuery.asStateFlow()

    private val _iconCategory = MutableStateFlow("All")
    val iconCategory: StateFlow<String> = _iconCategory.asStateFlow()

    /**
     * Skips the load when icons already exist or a load is running, unless forceReload is set. A
     * forced load always runs, even while another load is in progress.
     */
    fun loadIconsIfNeeded(forceReload: Boolean = false) {
        if (!forceReload && (_icons.value.isNotEmpty() || _iconsLoading.value)) return
        viewModelScope.launch {
            _iconsLoading.value = true
            _icons.value = IconPackRepository.getIcons(appContext, forceReload)
            if (forceReload) {
                // After a forced reload, the loading flag stays true for an extra 340 ms.
                delay(340)
            }
            _iconsLoading.value = false
        }
    }

    /**
     * The query and category are only stored here and are not used for filtering in this class.
     */
    fun setIconQuery(value: String) { _iconQuery.value = value }
    fun setIconCategory(cat: String) { _iconCategory.value = cat }

    fun exportIcon(item: IconItem) {
        viewModelScope.launch {
            val result = IconPackRepository.exportIconPng(appContext, item)
            // On success, the message names the file that was written. On failure, it uses the
            // exception message, or a fixed text when the exception has none.
            _toastMessage.value = if (result.isSuccess) {
                "Saved to Downloads/NexoraIcons/${result.getOrThrow().name}"
            } else {
                result.exceptionOrNull()?.message ?: "Failed to export PNG"
            }
        }
    }

    fun shareIcon(item: IconItem) {
        viewModelScope.launch {
            val result = IconPackRepository.shareIconPng(appContext, item)
            // A successful share shows no toast. Only failures set a message.
            if (result.isFailure) {
                _toastMessage.value = result.exceptionOrNull()?.message ?: "Share failed"
            }
        }
    }
}
