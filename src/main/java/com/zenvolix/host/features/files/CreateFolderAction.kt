/*
 * Has the repository create a folder of the trimmed name in the current path.
 */
package com.zenvolix.host.features.files

class CreateFolderAction(private val viewModel: FilesViewModel, private val name: String) {
    suspend operator fun invoke(): Boolean = viewModel.repo.createFolder(viewModel._currentPath.value, name.trim())
}
