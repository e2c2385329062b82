/*
 * Describes one file-system entry; childCount defaults to zero when the caller omits it.
 */
package com.zenvolix.host.features.files

data class FileItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModified: Long,
    val mimeType: String,
    val childCount: Int = 0
)
