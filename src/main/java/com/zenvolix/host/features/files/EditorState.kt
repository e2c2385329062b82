/*
 * Carries a file's path, name and text content plus an isDirty flag defaulting to false.
 */
package com.zenvolix.host.features.files

data class EditorState(
    val path: String,
    val name: String,
    val content: String,
    val isDirty: Boolean = false
)
