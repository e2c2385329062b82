/*
 * Asks the repository to create the trimmed name inside the current path.
 */
package com.zenvolix.host.features.files

class CreateFileAction(private val viewModel: FilesViewModel, private val name: String) {
    suspend operator fun invoke(): Boolean = viewModel.repo.createFile(viewModel._currentPath.value, name.trim())
}
