/*
 * Holds the state of a file-browser screen as StateFlows and runs file work on the IO dispatcher
 * inside viewModelScope. Listing goes through reloadInternal, which sets the path, clears the
 * selection and publishes the repository's list only if no newer listing or search has started.
 * Most operations finish by calling loadDirectory, which also clears isLoading. Listing
 * preferences are read from AppPreferences flows, and the setters here only write them back, so
 * the init collector does the reload. Copy or cut fills a clipboard that pasteClipboard applies to
 * the current folder, and toastMessage holds one message until clearToast resets it.
 */
package com.zenvolix.host.features.files

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.FileSortField
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used because no activity is held here, so every startActivity
     * call below must add FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = application.applicationContext

    /**
     * Internal rather than private, so code in the same module, such as the action classes handed
     * this view model, can reach it.
     */
    internal val repo = FileRepository()
    internal val prefsRepo = FilePreferenceRepository(appContext)
    private val appPrefs = AppPreferences(appContext)

    /**
     * Starts at the repository root; navigateUp refuses to go above this path.
     */
    internal val _currentPath = MutableStateFlow(repo.rootPath)
    val currentPath: StateFlow<String> = _currentPath.asStateFlow()

    private val _files = MutableStateFlow<List<FileItem>>(emptyList())
    val files: StateFlow<List<FileItem>> = _files.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    /**
     * Eagerly started with a default, so a loadDirectory call made before the stored preference
     * arrives lists with these defaults.
     */
    val showHidden: StateFlow<Boolean> = appPrefs.filesShowHiddenFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, false
    )
    val confirmDelete: StateFlow<Boolean> = appPrefs.filesConfirmDeleteFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, true
    )
    val sortField: StateFlow<FileSortField> = appPrefs.filesSortFieldFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, FileSortField.NAME
    )
    val sortAscending: StateFlow<Boolean> = appPrefs.filesSortAscFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, true
    )
    val editorFontSize: StateFlow<Int> = appPrefs.filesEditorFontSizeFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, 13
    )

    /**
     * Cleared by every listing, copy, batch rename, delete and zip, so a selection never outlives
     * the listing it was made in.
     */
    private val _selectedPaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedPaths: StateFlow<Set<String>> = _selectedPaths.asStateFlow()

    /**
     * Kept across navigation and cleared only after a successful paste, so one copy can be pasted
     * after browsing to another folder.
     */
    private val _clipboardPaths = MutableStateFlow<List<String>>(emptyList())
    val clipboardPaths: StateFlow<List<String>> = _clipboardPaths.asStateFlow()
    private val _clipboardIsMove = MutableStateFlow(false)
    val clipboardIsMove: StateFlow<Boolean> = _clipboardIsMove.asStateFlow()

    /**
     * Read synchronously from prefsRepo at construction, then replaced only by the list that
     * toggleFavourite returns.
     */
    private val _favourites = MutableStateFlow(prefsRepo.getFavourites())
    val favourites: StateFlow<List<String>> = _favourites.asStateFlow()

    internal val _recents = MutableStateFlow(prefsRepo.getRecents())
    val recents: StateFlow<List<RecentFileEntry>> = _recents.asStateFlow()

    /**
     * Null means no editor is open; updateEditorContent and saveEditor do nothing while it is
     * null.
     */
    internal val _editorState = MutableStateFlow<EditorState?>(null)
    val editorState: StateFlow<EditorState?> = _editorState.asStateFlow()

    private val _detailHashes = MutableStateFlow<FileHashes?>(null)
    val detailHashes: StateFlow<FileHashes?> = _detailHashes.asStateFlow()

    private val _folderStats = MutableStateFlow<FolderStats?>(null)
    val folderStats: StateFlow<FolderStats?> = _folderStats.asStateFlow()

    internal val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Each job is kept so that a new request of the same kind can cancel the one still running.
     */
    private var searchJob: Job? = null
    private var hashesJob: Job? = null
    private var folderStatsJob: Job? = null

    // Bumped by every listing and search, so a listing that finishes after a newer one started
    // leaves the newer one's files in place.
    private var listingGeneration = 0

    init {
        // Reload the listing whenever the listing preferences change
        viewModelScope.launch {
            // combine emits only after all three preference flows have emitted once, so this
            // collector also does the first load. It reloads whatever path is current when a
            // preference changes, unless a search is showing its results.
            val combiner = SortStateCombiner()
            combine(
                appPrefs.filesShowHiddenFlow,
                appPrefs.filesSortFieldFlow,
                appPrefs.filesSortAscFlow
            ) { hidden, field, asc ->
                combiner(hidden, field, asc)
            }.collect(SortStateCollector(this@FilesViewModel))
        }
    }

    val rootPath: String get() = repo.rootPath

    /**
     * The default path is read at call time, so loadDirectory() refreshes whatever folder is
     * current, using the current preference values.
     */
    fun loadDirectory(path: String = _currentPath.value, showSpinner: Boolean = false) {
        viewModelScope.launch {
            reloadInternal(path, showHidden.value, sortField.value, sortAscending.value, showSpinner)
        }
    }

    internal suspend fun reloadInternal(
        path: String,
        hidden: Boolean,
        field: FileSortField,
        asc: Boolean,
        showSpinner: Boolean = false
    ) {
        // The path and selection change before the IO work starts, so the UI shows the new path at
        // once while the old files stay listed until the new list arrives.
        _isLoading.value = true
        _currentPath.value = path
        _selectedPaths.value = emptySet()
        // Example: listing A takes generation 1, then listing B takes 2; if A finishes last, 1 !=
        // 2 and A's list is dropped.
        val generation = ++listingGeneration
        val list = withContext(Dispatchers.IO) {
            repo.listFiles(path, hidden, field, asc)
        }
        // Keep the spinner visible briefly so it doesn't just flash
        if (showSpinner) delay(340)
        if (generation == listingGeneration) _files.value = list
        _isLoading.value = false
    }

    /**
     * Returns false at the filesystem root or at rootPath, so the caller can handle back itself;
     * otherwise, for example, "/x/Docs" loads "/x".
     */
    fun navigateUp(): Boolean {
        val cur = File(_currentPath.value)
        val parent = cur.parentFile ?: return false
        if (_currentPath.value == rootPath) return false
        loadDirectory(parent.absolutePath)
        return true
    }

    fun toggleHidden() {
        viewModelScope.launch {
            appPrefs.setFilesShowHidden(!showHidden.value)
        }
    }

    fun setSort(field: FileSortField, ascending: Boolean) {
        viewModelScope.launch {
            appPrefs.setFilesSort(field, ascending)
        }
    }

    /**
     * A non-blank folderOverride becomes the current path before anything else, so a blank query
     * then reloads that folder.
     */
    fun setSearchQuery(query: String, folderOverride: String? = null) {
        if (!folderOverride.isNullOrBlank()) {
            _currentPath.value = folderOverride
        }
        _searchQuery.value = query
        // Cancelling the earlier search means its withContext throws on return, so its results
        // never reach _files.
        searchJob?.cancel()
        // Bumping the generation makes any listing still in flight drop its result instead of
        // overwriting the search results.
        listingGeneration++
        if (query.isBlank()) {
            _isSearching.value = false
            loadDirectory(_currentPath.value)
            return
        }
        _isSearching.value = true
        // searchInto fills the list on the IO dispatcher, and the whole list is published at once
        // when it returns.
        searchJob = viewModelScope.launch {
            val results = ArrayList<FileItem>()
            withContext(Dispatchers.IO) { searchInto(query, results) }
            _files.value = results
            _isSearching.value = false
        }
    }

    fun toggleSelection(path: String) {
        val current = _selectedPaths.value.toMutableSet()
        // remove returns false when the path was not selected, which is when it gets added; a
        // second call undoes the first.
        if (!current.remove(path)) current.add(path)
        _selectedPaths.value = current
    }

    fun toggleSelect(item: FileItem) = toggleSelection(item.path)

    /** A folder opens; a file's sheet is about to show, so its hashes start loading. */
    fun open(item: FileItem) {
        if (item.isDirectory) loadDirectory(item.path) else loadHashes(item.path)
    }

    fun selectAll() {
        // Selects whatever is currently shown, including search results.
        _selectedPaths.value = _files.value.map { it.path }.toSet()
    }

    fun clearSelection() {
        _selectedPaths.value = emptySet()
    }

    /**
     * explicitPaths overrides the selection; with no paths nothing changes and no toast is posted.
     * Example: three cut paths give "3 item(s) ready to move".
     */
    fun copySelected(move: Boolean, explicitPaths: List<String>? = null) {
        val paths = explicitPaths ?: _selectedPaths.value.toList()
        if (paths.isEmpty()) return
        _clipboardPaths.value = paths
        _clipboardIsMove.value = move
        _selectedPaths.value = emptySet()
        _toastMessage.value = "${paths.size} item(s) ready to ${if (move) "move" else "copy"}"
    }

    fun pasteClipboard() {
        val paths = _clipboardPaths.value
        if (paths.isEmpty()) return
        val move = _clipboardIsMove.value
        // The destination is captured before launching, so navigating during the paste does not
        // change where items land.
        val dest = _currentPath.value
        viewModelScope.launch {
            _isLoading.value = true
            val ok = withContext(Dispatchers.IO) {
                PasteClipboardAction(this@FilesViewModel, paths, dest, move)()
            }
            if (ok) {
                _clipboardPaths.value = emptyList()
                loadDirectory(dest)
                _toastMessage.value = if (move) "Moved items" else "Copied items"
            } else {
                // No reload happens on failure, so the spinner must be cleared here; on success
                // loadDirectory(dest) clears it and returns to dest.
                _isLoading.value = false
                _toastMessage.value = "Paste failed"
            }
        }
    }

    fun createFile(name: String) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { CreateFileAction(this@FilesViewModel, name)() }
            if (ok) {
                // The recent entry joins the current folder and the trimmed name, for example
                // "/r/Docs" and " a.txt " give "/r/Docs/a.txt"; recents are then reread from
                // prefsRepo.
                prefsRepo.addRecent("${_currentPath.value}/${name.trim()}", "Created")
                _recents.value = prefsRepo.getRecents()
                loadDirectory()
            } else {
                _toastMessage.value = "Could not create file (already exists?)"
            }
        }
    }

    fun createFolder(name: String) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { CreateFolderAction(this@FilesViewModel, name)() }
            if (ok) loadDirectory() else _toastMessage.value = "Could not create folder"
        }
    }

    fun rename(path: String, newName: String) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { renameOk(path, newName) }
            if (ok) loadDirectory() else _toastMessage.value = "Rename failed"
        }
    }

    fun batchRenameSelected(options: RenameOptions) {
        // The targets are a snapshot taken before launching; the selection is cleared and the
        // folder reloaded whether or not every rename worked.
        val targets = _selectedPaths.value.toList()
        if (targets.isEmpty()) return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                BatchRenameAction(this@FilesViewModel, targets, options)()
            }
            _selectedPaths.value = emptySet()
            if (ok) {
                loadDirectory()
                _toastMessage.value = "Batch renamed ${targets.size} items"
            } else {
                _toastMessage.value = "Batch rename partially failed"
                loadDirectory()
            }
        }
    }

    fun deletePaths(paths: List<String>) {
        viewModelScope.launch {
            // No explicit reset follows; the spinner is cleared by the reload that loadDirectory
            // starts.
            _isLoading.value = true
            // The toast counts the paths that were removed.
            val deleted = withContext(Dispatchers.IO) { DeletePathsAction(paths, this@FilesViewModel)() }
            _selectedPaths.value = emptySet()
            loadDirectory()
            // Example: five paths with four removed give "Deleted 4 of 5 item(s)".
            _toastMessage.value = if (deleted == paths.size) "Deleted $deleted item(s)" else "Deleted $deleted of ${paths.size} item(s)"
        }
    }

    fun zipPaths(paths: List<String>, archiveName: String) {
        if (paths.isEmpty()) return
        // The suffix check ignores case, so "Backup.ZIP" is kept as is and "backup" becomes
        // "backup.zip"; the archive is written into the current folder.
        val clean = if (archiveName.endsWith(".zip", true)) archiveName else "$archiveName.zip"
        val destZip = "${_currentPath.value}/$clean"
        viewModelScope.launch {
            _isLoading.value = true
            val ok = withContext(Dispatchers.IO) { zipOk(paths, destZip) }
            _selectedPaths.value = emptySet()
            if (ok) {
                loadDirectory()
                _toastMessage.value = "Created $clean"
            } else {
                _isLoading.value = false
                _toastMessage.value = "Archive creation failed"
            }
        }
    }

    fun zipSelected(archiveName: String) = zipPaths(_selectedPaths.value.toList(), archiveName)

    fun unzipFile(path: String, extractHere: Boolean = false) {
        val zipFile = File(path)
        // Extract-here unpacks beside the archive; otherwise, for example, "/a/b/photos.zip"
        // unpacks into "/a/b/photos_extracted". A null parent falls back to the current folder.
        val destDir = if (extractHere) {
            zipFile.parent ?: _currentPath.value
        } else {
            "${zipFile.parent ?: _currentPath.value}/${zipFile.nameWithoutExtension}_extracted"
        }
        viewModelScope.launch {
            _isLoading.value = true
            val ok = withContext(Dispatchers.IO) { unzipOk(path, destDir) }
            if (ok) {
                loadDirectory()
                _toastMessage.value = "Extracted to ${File(destDir).name}"
            } else {
                _isLoading.value = false
                _toastMessage.value = "Extraction failed"
            }
        }
    }

    fun loadHashes(path: String) {
        // Reset first so the sheet shows a loading state instead of the previous file's hashes.
        _detailHashes.value = null
        // An earlier file's hashes that are still computing must not land after this file's.
        hashesJob?.cancel()
        hashesJob = viewModelScope.launch {
            val hashes = withContext(Dispatchers.IO) { LoadHashesAction(this@FilesViewModel, path)() }
            _detailHashes.value = hashes
        }
    }

    fun loadFolderStats(path: String) {
        // Reset and cancel as in loadHashes, so stats for an earlier folder cannot replace this
        // folder's.
        _folderStats.value = null
        folderStatsJob?.cancel()
        folderStatsJob = viewModelScope.launch {
            val stats = withContext(Dispatchers.IO) { LoadFolderStatsAction(this@FilesViewModel, path)() }
            _folderStats.value = stats
        }
    }

    fun toggleFavourite(path: String) {
        _favourites.value = prefsRepo.toggleFavourite(path)
    }

    fun openTextEditor(path: String) {
        // A file that cannot be read leaves the editor closed with a toast.
        viewModelScope.launch { OpenTextEditorAction(path, this@FilesViewModel)() }
    }

    fun updateEditorContent(text: String) {
        val state = _editorState.value ?: return
        // Any edit marks the editor dirty, even one that restores the saved text.
        _editorState.value = state.copy(content = text, isDirty = true)
    }

    fun saveEditor() {
        // The state is captured now, so the text saved is the text at the moment of the call.
        val state = _editorState.value ?: return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Write failures become a false result instead of crashing the coroutine.
                saveEditorOk(state)
            }
            if (ok) {
                // Only an editor still holding the saved text is marked clean: edits typed during
                // the write stay dirty, and a closed editor stays closed.
                _editorState.value = _editorState.value?.let { if (it.path == state.path && it.content == state.content) it.copy(isDirty = false) else it }
                _toastMessage.value = "Saved ${state.name}"
                // Reloads so the saved file's listing entry is refreshed.
                loadDirectory()
            } else {
                _toastMessage.value = "Save failed"
            }
        }
    }

    fun closeEditor() {
        _editorState.value = null
    }

    fun openWithSystem(path: String) {
        try {
            val file = File(path)
            // The authority is the package name plus ".fileprovider"; getUriForFile throws for a
            // file outside the provider's configured paths, and the catch below turns that into
            // the same toast as a missing viewer.
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                file
            )
            val mime = repo.getMimeType(path)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The recent entry is added before startActivity, so it is recorded even when no app
            // can open the file.
            prefsRepo.addRecent(path, "Opened")
            _recents.value = prefsRepo.getRecents()
            appContext.startActivity(intent)
        } catch (_: Throwable) {
            _toastMessage.value = "No viewer app found for this file"
        }
    }

    fun shareFile(path: String) {
        try {
            val file = File(path)
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = repo.getMimeType(path)
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant goes on the inner intent that carries the URI, while the chooser
                // wrapping it gets the new-task flag needed from an application context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Share ${file.name}").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(chooser)
        } catch (_: Throwable) {
            _toastMessage.value = "Share failed"
        }
    }

    fun shareSelected() {
        val files = _selectedPaths.value
            .map { File(it) }
            .filter { it.exists() && !it.isDirectory }
        if (files.isEmpty()) {
            _toastMessage.value = "Select files (not folders) to share"
            return
        }
        if (files.size == 1) {
            shareFile(files.first().absolutePath)
            return
        }
        try {
            val uris = files.map {
                FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", it)
            }
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Share ${files.size} files").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(chooser)
        } catch (_: Throwable) {
            _toastMessage.value = "Share failed"
        }
    }

    fun clearToast() {
        // StateFlow skips a value equal to the current one, so clearing after display lets the
        // same message be posted again and seen.
        _toastMessage.value = null
    }

    fun isEditableText(name: String): Boolean {
        // The extension is taken after the last dot and lowercased, so "Notes.MD" matches "md",
        // "README" gives "" and is rejected, and "a.tar.gz" gives "gz".
        val ext = name.substringAfterLast(".", "").lowercase()
        return ext in setOf(
            "txt", "md", "json", "xml", "html", "css", "js", "ts", "tsx",
            "kt", "kts", "java", "py", "sh", "yaml", "yml", "properties",
            "toml", "ini", "log", "csv"
        )
    }
}
