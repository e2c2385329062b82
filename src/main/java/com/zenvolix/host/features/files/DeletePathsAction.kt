package com.zenvolix.host.features.files

class DeletePathsAction(private val paths: List<String>, private val viewModel: FilesViewModel) {
    suspend operator fun invoke() {
        // Paths are deleted one at a time in list order; an exception skips the rest.
        paths.forEach { viewModel.repo.delete(it) }
    }
}
