/*
 * Draws the file manager: a gate asking for all-files access, then either a full-screen text
 * editor or the folder list, with bottom sheets and dialogs composed after the list. Lasting data
 * comes from FilesViewModel flows collected as Compose state, while remembered local state decides
 * which sheet or dialog is open. Top-bar requests arrive as booleans from the caller and are
 * handed back through their dismiss or consumed callbacks. The permission check and the editor
 * each return early, so nothing after them is composed while access is off or a file is being
 * edited. File work goes to the view model; only copying a path is done here.
 */
package com.zenvolix.host.features.files.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Braces
import com.composables.icons.lucide.CornerLeftUp
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.FolderLock
import com.composables.icons.lucide.FolderOpen
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Sheet
import com.composables.icons.lucide.Star
import com.composables.icons.lucide.StarOff
import com.composables.icons.lucide.X
import com.zenvolix.host.data.FileSortField
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.features.files.FileItem
import com.zenvolix.host.features.files.FilesViewModel
import com.zenvolix.host.features.files.RenameOptions
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.StudioBottomSheet
import com.zenvolix.host.ui.design.StudioEmptyState
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioPullToRefreshBox
import com.zenvolix.host.ui.design.StudioSearchBar
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioSegmentedControl
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.ZenvolixTextButton
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.ZenvolixPalette
import java.io.File

/** Text formats only: an empty .docx or .xlsx would be a broken file, not a blank one. */
private val templateFormats = listOf(
    FileTemplateFormat("Text", "txt", Lucide.FileText, ZenvolixPalette.cyan500, "notes"),
    FileTemplateFormat("Markdown", "md", Lucide.FileText, ZenvolixPalette.indigo500, "README"),
    FileTemplateFormat("JSON", "json", Lucide.Braces, ZenvolixPalette.amber500, "data"),
    FileTemplateFormat("HTML", "html", Lucide.Globe, ZenvolixPalette.Rose400, "index"),
    FileTemplateFormat("CSV", "csv", Lucide.Sheet, ZenvolixPalette.emerald500, "table"),
)

/**
 * The file manager. The root owns the top-bar sheets and the one-shot triggers: each trigger is
 * consumed here as soon as it is acted on, so the next request is a change again.
 */
@Composable
fun FilesScreen(
    viewModel: FilesViewModel,
    accessViewModel: MainViewModel,
    showSortSheet: Boolean,
    onDismissSortSheet: () -> Unit,
    showBookmarksSheet: Boolean,
    onDismissBookmarksSheet: () -> Unit,
    showCreateFolder: Boolean,
    onDismissCreateFolder: () -> Unit,
    showCreateFormat: Boolean,
    onDismissCreateFormat: () -> Unit,
    triggerBatchRename: Boolean,
    onTriggerConsumed: () -> Unit,
    triggerDeleteSelected: Boolean,
    onDeleteSelectedConsumed: () -> Unit,
) {
    // The context shows toasts, reaches the clipboard and launches the settings screen.
    val context = LocalContext.current
    val permissions by accessViewModel.permissions.collectAsState()
    // With access off, the file flows below are never collected; once permissions changes,
    // recomposition passes this check and draws the list.
    if (!permissions.allFilesAccessEnabled) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center) {
            StudioEmptyState(
                Lucide.FolderLock, "Allow Files",
                "All files access lets Zenvolix browse, edit, zip and share your storage.",
                iconTint = ZenvolixPalette.amber500,
            )
            // The watch brings the app back to the front once the setting is switched on.
            ZenvolixPrimaryButton(
                onClick = {
                    accessViewModel.watchPermissionAndReturn(PermissionType.STORAGE)
                    context.startActivity(PermissionMonitor.createAllFilesAccessIntent(context))
                },
                modifier = Modifier.fillMaxWidth(),
                content = FilesScreenSlots.grantAllFilesAccessLabel,
            )
        }
        // Returning early from a composable is allowed; the permission state recomposes this
        // function when it changes.
        return
    }

    val tokens = LocalStudioTokens.current
    val files by viewModel.files.collectAsState()
    val currentPath by viewModel.currentPath.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    // selectedPaths and favourites stay State objects rather than delegated values, so effects,
    // lambdas and row content read .value when they run and see the selection as it is then.
    val selectedPaths = viewModel.selectedPaths.collectAsState()
    val favourites = viewModel.favourites.collectAsState()
    val confirmDelete by viewModel.confirmDelete.collectAsState()
    val editor by viewModel.editorState.collectAsState()
    val toast by viewModel.toastMessage.collectAsState()
    // inspectFile and inspectFolder are passed to each row so a tap can set them; a non-null value
    // opens the matching sheet below, and null closes it.
    val inspectFile = remember { mutableStateOf<FileItem?>(null) }
    val inspectFolder = remember { mutableStateOf<FileItem?>(null) }
    var renameTarget by remember { mutableStateOf<FileItem?>(null) }
    var extractTarget by remember { mutableStateOf<FileItem?>(null) }
    // A non-empty list opens the delete confirmation; an empty list means no dialog.
    var pendingDelete by remember { mutableStateOf<List<String>>(emptyList()) }
    var showBatchRename by remember { mutableStateOf(false) }

    // Keyed on the message: each new message is shown once, then the view model is asked to clear
    // it so the effect can fire again.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }
    // Runs each time the trigger changes; with nothing selected the sheet stays shut, but the
    // trigger is still consumed so the next press is a change again.
    LaunchedEffect(triggerBatchRename) {
        if (triggerBatchRename) {
            showBatchRename = selectedPaths.value.isNotEmpty()
            onTriggerConsumed()
        }
    }
    // With confirmDelete on, the paths wait in pendingDelete for the dialog; otherwise they are
    // deleted at once. Every delete button on this screen goes through here.
    val deletePaths: (List<String>) -> Unit = { paths ->
        if (confirmDelete) pendingDelete = paths else viewModel.deletePaths(paths)
    }
    // Same consume pattern as batch rename; an empty selection does nothing but still resets the
    // trigger.
    LaunchedEffect(triggerDeleteSelected) {
        if (triggerDeleteSelected) {
            // toList turns the current selection into the list that deletePaths takes.
            if (selectedPaths.value.isNotEmpty()) deletePaths(selectedPaths.value.toList())
            onDeleteSelectedConsumed()
        }
    }
    // If the clipboard service is null, no clip is set, yet the toast still shows.
    val copyPath: (String) -> Unit = { path ->
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("path", path))
        Toast.makeText(context, "Path copied", Toast.LENGTH_SHORT).show()
    }

    // A local copy of the delegated value lets the null check smart-cast state below.
    val state = editor
    // An open editor replaces the whole screen, and the return at its end keeps the list, sheets
    // and dialogs out of composition meanwhile.
    if (state != null) {
        // The font size is collected only while the editor is showing.
        val fontSize by viewModel.editorFontSize.collectAsState()
        // Back closes the editor instead of leaving the screen.
        BackHandler { viewModel.closeEditor() }
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            StudioNestedTile {
                StudioIconButton(Lucide.X, "Close editor", onClick = viewModel::closeEditor)
                Spacer(Modifier.width(10.dp))
                // The trailing dot marks unsaved changes while isDirty is true.
                Text(
                    if (state.isDirty) "${state.name} •" else state.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                ZenvolixPrimaryButton(viewModel::saveEditor, height = 40.dp, content = FilesScreenSlots.saveLabelWithIcon)
            }
            Spacer(Modifier.height(10.dp))
            // The field shows state.content and sends each change to the view model, so the text
            // lives there and not in this composable.
            OutlinedTextField(
                value = state.content,
                onValueChange = viewModel::updateEditorContent,
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = fontSize.sp),
            )
        }
        return
    }

    // Back climbs out of sub-folders before it leaves the screen.
    BackHandler(enabled = currentPath != viewModel.rootPath) { viewModel.navigateUp() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        StudioNestedTile {
            StudioIconButton(Lucide.CornerLeftUp, "Up", onClick = { viewModel.navigateUp() })
            Spacer(Modifier.width(10.dp))
            // The path is shown relative to rootPath: with root "/storage/emulated/0" and current
            // "/storage/emulated/0/Download" it reads "/Download", and at the root the empty
            // remainder becomes "/".
            Text(
                currentPath.removePrefix(viewModel.rootPath).ifEmpty { "/" },
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(8.dp))
        StudioSearchBar(searchQuery, { viewModel.setSearchQuery(it) }, "Search names in this folder")
        Spacer(Modifier.height(8.dp))
        // Pulling reloads the folder with the spinner; weight(1f) gives the list the height left
        // under the search bar.
        StudioPullToRefreshBox(isLoading, { viewModel.loadDirectory(showSpinner = true) }, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty state waits until loading ends, so a folder being read doesn't flash
                // "Empty folder"; a non-blank query changes the wording to "No matches".
                if (files.isEmpty() && !isLoading) {
                    item {
                        StudioEmptyState(
                            Lucide.FolderOpen,
                            if (searchQuery.isBlank()) "Empty folder" else "No matches",
                            if (searchQuery.isBlank()) "Create a file or folder from the menu." else "Nothing here is named like \"$searchQuery\".",
                        )
                    }
                }
                // Rows are emitted by index, with a key built from each item's path so a row
                // follows its file when the order changes.
                items(
                    files.size,
                    key = ItemKeyLookup({ (it as FileItem).path }, files),
                    contentType = ItemContentTypeLookup(NullItemType, files),
                ) { index ->
                    FileItemContent(files, index, viewModel, selectedPaths, favourites, inspectFile, tokens, inspectFolder)
                }
            }
        }
    }

    // The file sheet exists only while inspectFile holds an item.
    inspectFile.value?.let { item ->
        LaunchedEffect(item.path) { viewModel.loadHashes(item.path) }
        // Until hashes arrive, each null digest shows "Computing…".
        val hashes by viewModel.detailHashes.collectAsState()
        val close = { inspectFile.value = null }
        StudioBottomSheet(onDismiss = close) {
            SheetTitle(item, "${item.size.formatBytes()} · ${item.mimeType}", favourites.value, viewModel)
            // Pairs each label with its digest so the three rows share one layout.
            listOf("MD5" to hashes?.md5, "SHA-1" to hashes?.sha1, "SHA-256" to hashes?.sha256).forEach { (label, value) ->
                Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // SelectionContainer lets the user select and copy a hash.
                SelectionContainer {
                    Text(value ?: "Computing…", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(6.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editable text opens here; Open With shrinks to an icon beside it.
                if (viewModel.isEditableText(item.name)) {
                    // Closing first clears inspectFile, so the sheet is gone when the editor takes
                    // over.
                    ZenvolixPrimaryButton({ close(); viewModel.openTextEditor(item.path) }, content = FilesScreenSlots.editTextLabelWithIcon)
                    ZenvolixSecondaryButton({ viewModel.openWithSystem(item.path) }, content = FilesScreenSlots.openWithIcon)
                } else {
                    ZenvolixPrimaryButton({ viewModel.openWithSystem(item.path) }, content = FilesScreenSlots.openWithLabelWithIcon)
                }
                ZenvolixSecondaryButton({ viewModel.shareFile(item.path) }, content = FilesScreenSlots.shareLabelWithIcon)
            }
            Spacer(Modifier.height(10.dp))
            ActionBar {
                // copySelected gets a one-item list; false copies and true, on the next button,
                // moves.
                ZenvolixSecondaryButton({ close(); viewModel.copySelected(false, listOf(item.path)) }, content = FilesScreenSlots.copyLabelWithIconAlt)
                ZenvolixSecondaryButton({ close(); viewModel.copySelected(true, listOf(item.path)) }, content = FilesScreenSlots.moveLabelWithIconAlt)
                // Extract is offered only for names ending in .zip, in any letter case.
                if (item.name.endsWith(".zip", ignoreCase = true)) {
                    // Setting extractTarget opens the extract dialog further down.
                    ZenvolixSecondaryButton({ close(); extractTarget = item }, content = FilesScreenSlots.extractLabelWithIcon)
                }
                // The archive is named after the item.
                ZenvolixSecondaryButton({ close(); viewModel.zipPaths(listOf(item.path), item.name) }, content = FilesScreenSlots.zipLabelWithIconAlt)
                ZenvolixSecondaryButton({ close(); renameTarget = item }, content = FilesScreenSlots.renameLabelWithIconAlt)
                // Copying the path leaves the sheet open, unlike the other buttons.
                ZenvolixSecondaryButton({ copyPath(item.path) }, content = FilesScreenSlots.copyPathLabelWithIconAlt)
                // Deleting goes through deletePaths, so the confirm setting applies here too.
                ZenvolixSecondaryButton({ close(); deletePaths(listOf(item.path)) }, content = FilesScreenSlots.trashIconAlt)
            }
        }
    }

    // The folder sheet mirrors the file sheet but shows counts instead of digests.
    inspectFolder.value?.let { item ->
        LaunchedEffect(item.path) { viewModel.loadFolderStats(item.path) }
        // Null stats show "Counting…" until loadFolderStats delivers them.
        val stats by viewModel.folderStats.collectAsState()
        val close = { inspectFolder.value = null }
        StudioBottomSheet(onDismiss = close) {
            SheetTitle(
                item,
                stats?.let { "${it.fileCount} files · ${it.folderCount} folders · ${it.totalBytes.formatBytes()}" } ?: "Counting…",
                favourites.value, viewModel,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // open receives the FileItem itself rather than its path.
                ZenvolixPrimaryButton({ close(); viewModel.open(item) }, content = FilesScreenSlots.openLabelWithIcon)
                // Searches the typed query inside this folder; a blank query just opens it.
                ZenvolixSecondaryButton({ close(); viewModel.setSearchQuery(searchQuery, item.path) }, content = FilesScreenSlots.searchLabelWithIcon)
            }
            Spacer(Modifier.height(10.dp))
            ActionBar {
                // Same actions as the file sheet, minus Extract.
                ZenvolixSecondaryButton({ close(); viewModel.copySelected(false, listOf(item.path)) }, content = FilesScreenSlots.copyLabelWithIcon)
                ZenvolixSecondaryButton({ close(); viewModel.copySelected(true, listOf(item.path)) }, content = FilesScreenSlots.moveLabelWithIcon)
                ZenvolixSecondaryButton({ close(); viewModel.zipPaths(listOf(item.path), item.name) }, content = FilesScreenSlots.zipLabelWithIcon)
                ZenvolixSecondaryButton({ close(); renameTarget = item }, content = FilesScreenSlots.renameLabelWithIcon)
                ZenvolixSecondaryButton({ copyPath(item.path) }, content = FilesScreenSlots.copyPathLabelWithIcon)
                ZenvolixSecondaryButton({ close(); deletePaths(listOf(item.path)) }, content = FilesScreenSlots.trashIcon)
            }
        }
    }

    // The rename dialog starts from the current name; Cancel or dismissal clears renameTarget and
    // so removes it.
    renameTarget?.let { item ->
        NameDialog("Rename", item.name, FilesScreenSlots.applyRenameLabel, { renameTarget = null }) {
            viewModel.rename(item.path, it)
        }
    }
    // The caller owns this flag; its dismiss callback closes the dialog after Create as well.
    if (showCreateFolder) {
        NameDialog("New folder", "", FilesScreenSlots.createFolderLabel, onDismissCreateFolder) {
            viewModel.createFolder(it)
        }
    }
    // Confirm extracts into a folder named from the archive, e.g. photos.zip gives
    // photos_extracted; the other button extracts beside the archive, and tapping outside only
    // closes the dialog.
    extractTarget?.let { item ->
        val dismiss = { extractTarget = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Extract ${item.name}") },
            confirmButton = {
                ZenvolixTextButton({ dismiss(); viewModel.unzipFile(item.path) }) { Text("Into ${File(item.path).nameWithoutExtension}_extracted") }
            },
            dismissButton = {
                ZenvolixTextButton({ dismiss(); viewModel.unzipFile(item.path, extractHere = true) }) { Text("Here") }
            },
        )
    }
    // The title counts the waiting paths, e.g. three selected items read "Delete 3 item(s)?".
    if (pendingDelete.isNotEmpty()) {
        val dismiss = { pendingDelete = emptyList() }
        // Confirm deletes the waiting paths before clearing them; Cancel and dismissal clear them
        // only.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Delete ${pendingDelete.size} item(s)?") },
            text = FilesScreenSlots.deleteWarningText,
            confirmButton = {
                ZenvolixTextButton({ viewModel.deletePaths(pendingDelete); dismiss() }, FilesScreenSlots.deleteButtonLabel)
            },
            dismissButton = { ZenvolixTextButton(dismiss, FilesScreenSlots.cancelButtonLabel) },
        )
    }
    // The sheet shows how many paths are selected when it is drawn.
    if (showBatchRename) {
        BatchRenameSheet(selectedPaths.value.size, { showBatchRename = false }) { viewModel.batchRenameSelected(it) }
    }
    // The sheet builds the full name, extension included, before createFile is called.
    if (showCreateFormat) {
        CreateFormatSheet(onDismissCreateFormat) { viewModel.createFile(it) }
    }
    if (showSortSheet) {
        SortSheet(viewModel, onDismissSortSheet)
    }
    // Bookmarks open a path by kind, and the sheet is dismissed before navigating.
    if (showBookmarksSheet) {
        // A folder opens in the list; a file opens in the editor or in another app.
        val openPath: (String) -> Unit = { path ->
            onDismissBookmarksSheet()
            val file = File(path)
            when {
                // loadDirectory here receives the folder's path.
                file.isDirectory -> viewModel.loadDirectory(path)
                // Text types the editor can handle open in place; anything else goes to another
                // app.
                viewModel.isEditableText(file.name) -> viewModel.openTextEditor(path)
                else -> viewModel.openWithSystem(path)
            }
        }
        BookmarksSheet(viewModel, openPath, onDismissBookmarksSheet)
    }
}

/**
 * The star reflects whether the path is in favourites, and tapping it toggles that entry through
 * the view model.
 */
@Composable
private fun SheetTitle(item: FileItem, subtitle: String, favourites: List<String>, viewModel: FilesViewModel) {
    val starred = item.path in favourites
    Row(Modifier.padding(bottom = 10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        StudioIconButton(
            if (starred) Lucide.StarOff else Lucide.Star,
            if (starred) "Unstar" else "Star",
            onClick = { viewModel.toggleFavourite(item.path) },
            tint = ZenvolixPalette.amber500,
        )
    }
}

/**
 * Horizontal scrolling keeps every action button reachable when the row is wider than the screen.
 */
@Composable
private fun ActionBar(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * Both buttons close the dialog; confirm closes it first and then passes the typed name untrimmed.
 */
@Composable
private fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial counts only when the dialog enters composition; because
    // callers remove the dialog on close, each opening starts from initial again.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { StudioTextField(name, { name = it }, "Name") },
        confirmButton = {
            ZenvolixPrimaryButton({ onDismiss(); onConfirm(name) }, height = 40.dp, content = confirmLabel)
        },
        dismissButton = { ZenvolixTextButton(onDismiss, FilesScreenSlots.cancelButtonLabel) },
    )
}

/** Numbering stays off while its start field is blank. */
@Composable
private fun BatchRenameSheet(count: Int, onDismiss: () -> Unit, onApply: (RenameOptions) -> Unit) {
    // Field order matches the positional RenameOptions arguments built below, so the two must
    // change together.
    val labels = listOf("Prefix", "Suffix", "Replace", "With", "Remove characters", "Number from (blank: off)", "Digits")
    // One text value per label, all blank at first.
    val values = remember { mutableStateListOf(*Array(labels.size) { "" }) }
    StudioBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StudioSectionHeader("Batch rename", "$count selected items, extensions kept")
            labels.forEachIndexed { i, label -> StudioTextField(values[i], { values[i] = it }, label) }
            // A blank or non-numeric start becomes -1, which FileRepository.batchRename reads as
            // numbering off; blank digits become 2, so start "1" numbers the items _01, _02 and
            // onward.
            ZenvolixPrimaryButton(
                onClick = {
                    onDismiss()
                    onApply(
                        RenameOptions(
                            values[0], values[1], values[2], values[3], values[4],
                            values[5].trim().toIntOrNull() ?: -1, values[6].trim().toIntOrNull() ?: 2,
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                content = FilesScreenSlots.renameAllLabel,
            )
        }
    }
}

/**
 * Picking a format resets the name to that format's default; the name is trimmed and the extension
 * added, so "notes" with Text gives "notes.txt".
 */
@Composable
private fun CreateFormatSheet(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // Text is preselected, and its default base name fills the field.
    var format by remember { mutableStateOf(templateFormats.first()) }
    var base by remember { mutableStateOf(format.defaultBaseName) }
    StudioBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StudioSectionHeader("New file", "Pick a format, then name it")
            templateFormats.forEach { f ->
                StudioNestedTile(active = f == format, onClick = { format = f; base = f.defaultBaseName }) {
                    StudioIconTile(f.icon, tint = f.tint, size = 34.dp, iconSize = 16.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("${f.label} (.${f.ext})", style = MaterialTheme.typography.titleSmall)
                }
            }
            StudioTextField(base, { base = it }, "Name")
            ZenvolixPrimaryButton(
                { onDismiss(); onCreate("${base.trim()}.${format.ext}") },
                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                content = FilesScreenSlots.createFileLabel,
            )
        }
    }
}

/**
 * Segment positions index FileSortField.entries, and field.ordinal picks the highlighted segment,
 * so the label order must follow the enum's declaration order.
 */
@Composable
private fun SortSheet(viewModel: FilesViewModel, onDismiss: () -> Unit) {
    val field by viewModel.sortField.collectAsState()
    val ascending by viewModel.sortAscending.collectAsState()
    val showHidden by viewModel.showHidden.collectAsState()
    StudioBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            StudioSectionHeader("Sort", "Folders stay on top")
            StudioSegmentedControl(listOf("Name", "Size", "Modified", "Type"), field.ordinal, {
                viewModel.setSort(FileSortField.entries[it], ascending)
            })
            // Changing the direction keeps the current field, and changing the field above keeps
            // the direction.
            StudioSegmentedControl(listOf("Ascending", "Descending"), if (ascending) 0 else 1, {
                viewModel.setSort(field, it == 0)
            })
            StudioNestedTile(Modifier.padding(bottom = 16.dp)) {
                Text("Show hidden files", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // The switch shows showHidden and toggles it through the view model.
                Switch(showHidden, { viewModel.toggleHidden() })
            }
        }
    }
}

/**
 * Lists starred paths and then recent ones, each section showing a placeholder tile when empty; a
 * tap on any row goes through onOpenPath.
 */
@Composable
private fun BookmarksSheet(viewModel: FilesViewModel, onOpenPath: (String) -> Unit, onDismiss: () -> Unit) {
    val favourites by viewModel.favourites.collectAsState()
    val recents by viewModel.recents.collectAsState()
    StudioBottomSheet(onDismiss = onDismiss) {
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { StudioSectionHeader("Starred", "Files and folders you pinned") }
            if (favourites.isEmpty()) item(content = FilesScreenSlots.pinnedTileItem)
            // Each starred path is shown through a File built from it, and the tap hands that path
            // to onOpenPath.
            items(favourites, contentType = NullContentType) { path ->
                StudioNestedTile(onClick = OpenBookmarkAction(onOpenPath, path)) { BookmarkRowContent(File(path)) }
            }
            item { StudioSectionHeader("Recent", "Created, opened and edited") }
            if (recents.isEmpty()) item(content = FilesScreenSlots.recentTileItem)
            // Recent entries keep their whole entry for the row, which also gets a File built from
            // its path.
            items(recents, contentType = NullContentType) { entry ->
                StudioNestedTile(onClick = OpenRecentAction(onOpenPath, entry)) { RecentRowContent(File(entry.path), entry) }
            }
        }
    }
}
