/*
 * Streams recursive search matches under the current path into the caller's list, suspending until
 * the flow completes.
 */
package com.zenvolix.host.features.files

suspend fun FilesViewModel.searchInto(query: String, found: MutableList<FileItem>) {
    repo.searchRecursive(_currentPath.value, query).collect(SearchResultCollector(found))
}
