package com.zenvolix.host.features.files

class DeletePathsAction(private val paths: List<String>, private val viewModel: FilesViewModel) {
    /** Returns how many paths were removed. */
    suspend operator fun invoke(): Int {
        // Paths are deleted one at a time in list order; an exception skips the rest.
        return paths.count { viewModel.repo.delete(it) }
    }
}
