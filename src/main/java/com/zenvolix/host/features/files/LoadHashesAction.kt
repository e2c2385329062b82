/*
 * Returns the repository's FileHashes for the given path on each invocation.
 */
package com.zenvolix.host.features.files

class LoadHashesAction(private val viewModel: FilesViewModel, private val path: String) {
    suspend operator fun invoke(): FileHashes = viewModel.repo.calculateHash(path)
}
