/*
 * Groups three digest strings, named md5, sha1 and sha256, as one immutable value.
 */
package com.zenvolix.host.features.files

data class FileHashes(
    val md5: String,
    val sha1: String,
    val sha256: String
)
