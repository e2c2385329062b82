/*
 * Copies items to dest, or moves them when move is true, returning the repository's result.
 */
package com.zenvolix.host.features.files

class PasteClipboardAction(private val viewModel: FilesViewModel, private val items: List<String>, private val dest: String, private val move: Boolean) {
    suspend operator fun invoke(): Boolean = viewModel.repo.copyOrMove(items, dest, move)
}
