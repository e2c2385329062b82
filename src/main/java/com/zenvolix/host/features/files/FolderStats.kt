/*
 * Carries three totals as one value type: a file count, a folder count and a byte total held in a
 * Long.
 */
package com.zenvolix.host.features.files

data class FolderStats(val fileCount: Int, val folderCount: Int, val totalBytes: Long)
