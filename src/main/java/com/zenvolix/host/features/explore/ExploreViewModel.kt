/*
 * Backs an app-explorer screen by exposing read-only StateFlows for the app index, search text,
 * selected segment, inspected app detail and a toast message, and by turning UI actions into calls
 * on ExploreRepository, AdbEngine and AppPreferences. Loading and inspection run in
 * viewModelScope, with a busy flag set before the repository call and cleared after it. Launch,
 * pin, export and share actions report their outcome only through the toast flow. The UI must
 * reset that flow with clearToast.
 */
package com.zenvolix.host.features.explore

import android.app.Application
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.data.AppPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExploreViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val repo = ExploreRepository(appContext)
    private val adb = AdbEngine.getInstance(appContext)
    private val prefs = AppPreferences(appContext)

    private val _index = MutableStateFlow(ExploreIndex())
    val index: StateFlow<ExploreIndex> = _index.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _segment = MutableStateFlow(ExploreSegment.APPS)
    val segment: StateFlow<ExploreSegment> = _segment.asStateFlow()

    private val _selectedAppDetail = MutableStateFlow<AppInspectionDetail?>(null)
    val selectedAppDetail: StateFlow<AppInspectionDetail?> = _selectedAppDetail.asStateFlow()

    private val _isInspecting = MutableStateFlow(false)
    val isInspecting: StateFlow<Boolean> = _isInspecting.asStateFlow()

    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Eagerly starts collecting when the view model is created, so false is only the value until
     * the preference flow first emits.
     */
    val defaultAdbLaunch: StateFlow<Boolean> = prefs.exploreDefaultAdbFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Starts the first index load as soon as the screen's view model exists.
     */
    init {
        refresh()
    }

    /**
     * Each call launches its own coroutine without cancelling earlier ones, so with overlapping
     * calls the index ends up as whichever load finishes last.
     */
    fun refresh() {
        viewModelScope.launch {
            _isLoading.value = true
            _index.value = repo.loadIndex()
            _isLoading.value = false
        }
    }

    fun setQuery(value: String) {
        _query.value = value
    }

    fun setSegment(segment: ExploreSegment) {
        _segment.value = segment
    }

    /**
     * The previous detail, or null, stays visible until the suspend call returns, and isInspecting
     * marks that window.
     */
    fun inspectApp(summary: AppSummary) {
        viewModelScope.launch {
            _isInspecting.value = true
            _selectedAppDetail.value = repo.inspectApp(summary)
            _isInspecting.value = false
        }
    }

    fun closeAppDetail() {
        _selectedAppDetail.value = null
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    fun getAppIcon(packageName: String): Drawable? = repo.getAppIcon(packageName)

    fun launchApp(packageName: String) {
        repo.launchApp(packageName).onFailure { error ->
            _toastMessage.value = error.message ?: "Unable to launch app"
        }
    }

    /**
     * The empty-string defaults are passed through unchanged. On failure, the toast names only the
     * exception class and points the user to launchViaAdb: a SecurityException gives "Blocked by
     * OS (SecurityException). Try Launch via ADB.".
     */
    fun launchDirect(packageName: String, className: String, action: String = "", dataUri: String = "") {
        repo.launchActivityDirect(packageName, className, action, dataUri).onFailure { error ->
            _toastMessage.value = "Blocked by OS (${error.javaClass.simpleName}). Try Launch via ADB."
        }
    }

    fun launchViaAdb(packageName: String, className: String) {
        viewModelScope.launch {
            val result = adb.launchComponentViaAdb(packageName, className)
            // Output containing "Error:" in any letter case counts as failure even when success is
            // true. For example, "error: Activity class does not exist" gives a failure toast.
            _toastMessage.value = if (result.success && !result.output.contains("Error:", ignoreCase = true)) {
                "Launched via ADB"
            } else {
                // The toast falls back in order: the error text, then the first non-blank output
                // line, then fixed text. Output "\nError: no such activity" with a null error
                // shows "Error: no such activity".
                result.error ?: result.output.lineSequence().firstOrNull { it.isNotBlank() } ?: "ADB launch failed"
            }
        }
    }

    fun pinShortcut(entry: ComponentEntry) {
        val pinned = repo.pinActivityShortcut(entry)
        _toastMessage.value = if (pinned) "Shortcut pinned to launcher" else "Launcher pinning unavailable"
    }

    fun exportApk(packageName: String) {
        viewModelScope.launch {
            // Unlike shareApk, this export is not wrapped in withContext(Dispatchers.IO), so it
            // runs on viewModelScope's dispatcher.
            val output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
            val result = repo.exportApk(packageName, output)
            _toastMessage.value = result.fold(
                onSuccess = { "Exported APK to Downloads" },
                onFailure = { it.message ?: "Export failed" }
            )
        }
    }

    fun shareApk(packageName: String) {
        viewModelScope.launch {
            // Existing folders are reused, and the boolean result of mkdirs is ignored.
            val cacheFolder = File(appContext.cacheDir, "shared_apks")
            cacheFolder.mkdirs()
            val result = withContext(Dispatchers.IO) {
                // The success value of exportApk is treated as the full path of the written file.
                repo.exportApk(packageName, cacheFolder.absolutePath)
            }
            result.onSuccess { path ->
                try {
                    val file = File(path)
                    // The authority must match a FileProvider whose paths cover the cache folder;
                    // otherwise getUriForFile throws, and the catch below reports it.
                    val uri = FileProvider.getUriForFile(
                        appContext,
                        "${appContext.packageName}.fileprovider",
                        file
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/vnd.android.package-archive"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this grant, the receiving app could not read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    val chooser = Intent.createChooser(intent, "Share ${file.name}")
                    // Started from the application context, so a new task is required
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(chooser)
                } catch (e: Throwable) {
                    _toastMessage.value = "Share APK failed"
                }
            }.onFailure { error ->
                _toastMessage.value = error.message ?: "Could not prepare APK"
            }
        }
    }

    /**
     * StateFlow skips a value equal to its current one, so resetting to null lets an identical
     * message be shown again.
     */
    fun clearToast() {
        _toastMessage.value = null
    }
}
