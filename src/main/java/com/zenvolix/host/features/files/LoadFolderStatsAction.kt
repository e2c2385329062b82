/*
 * Returns the repository's FolderStats for the given path, computed on each invoke.
 */
package com.zenvolix.host.features.files

class LoadFolderStatsAction(private val viewModel: FilesViewModel, private val path: String) {
    suspend operator fun invoke(): FolderStats = viewModel.repo.calculateFolderStats(path)
}
