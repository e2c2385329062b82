/*
 * Passes targets and options to repo.batchRename, returning its Boolean result unchanged.
 */
package com.zenvolix.host.features.files

class BatchRenameAction(private val viewModel: FilesViewModel, private val targets: List<String>, private val options: RenameOptions) {
    suspend operator fun invoke(): Boolean = viewModel.repo.batchRename(targets, options)
}
