/*
 * Renames through the view model's repo after trimming surrounding whitespace from the new name,
 * returning whatever repo.rename returns.
 */
package com.zenvolix.host.features.files

suspend fun FilesViewModel.renameOk(path: String, newName: String) = repo.rename(path, newName.trim())
