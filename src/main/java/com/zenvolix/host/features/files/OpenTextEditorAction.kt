/*
 * Loads a file's text on the IO dispatcher, then records it in recents and publishes an
 * EditorState; if reading throws, only a toast is set and nothing else changes.
 */
package com.zenvolix.host.features.files

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpenTextEditorAction(private val path: String, private val viewModel: FilesViewModel) {
    suspend operator fun invoke() {
        val file = File(path)
        // runCatching turns any read exception into null, which leads to the toast branch.
        val content = withContext(Dispatchers.IO) {
            runCatching {
                // Large files are cut down to their first 200,000 characters
                if (file.length() > 1_500_000) file.readText().take(200_000) else file.readText()
            }.getOrNull()
        } ?: run {
            viewModel._toastMessage.value = "Unable to read file as text"
            return
        }
        viewModel.prefsRepo.addRecent(path, "Edited")
        viewModel._recents.value = viewModel.prefsRepo.getRecents()
        viewModel._editorState.value = EditorState(path = path, name = file.name, content = content)
    }
}
