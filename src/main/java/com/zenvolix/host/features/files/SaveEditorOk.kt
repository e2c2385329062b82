/*
 * Writes the editor content over the file at state.path, and reports any thrown failure as false
 * instead of propagating it.
 */
package com.zenvolix.host.features.files

import java.io.File

suspend fun saveEditorOk(state: EditorState): Boolean = try { File(state.path).writeText(state.content); true } catch (_: Throwable) { false }
