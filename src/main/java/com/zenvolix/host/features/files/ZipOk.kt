/*
 * Hands packing of all the given paths into the single archive destZip to the view model's repo.
 */
package com.zenvolix.host.features.files

suspend fun FilesViewModel.zipOk(paths: List<String>, destZip: String) = repo.zipMultiple(paths, destZip)
