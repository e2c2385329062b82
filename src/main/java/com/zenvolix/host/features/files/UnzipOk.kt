/*
 * Hands extraction of the archive at path into destDir to the view model's repo.
 */
package com.zenvolix.host.features.files

suspend fun FilesViewModel.unzipOk(path: String, destDir: String) = repo.unzip(path, destDir)
