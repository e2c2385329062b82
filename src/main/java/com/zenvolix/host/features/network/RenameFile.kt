/*
 * Renames an existing file or folder under the shared root, keeping it in its current directory.
 * Callers without authorization get 401. The source and the destination are each checked with
 * server.isWithinRoot before renameTo runs. Any failed check or rename returns 400 "Failed".
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

// ── Rename ───────────────────────────────────────────────────────────────────

suspend fun PipelineContext<Unit, ApplicationCall>.renameFile(server: WifiShareServer, root: File, rootCanonical: String) {
    if (!server.isAuthorized(context)) { context.respondText("Unauthorized", status = HttpStatusCode.Unauthorized); return }
    val rawPath = context.request.queryParameters["path"] ?: ""
    val rawNewName = context.request.queryParameters["newName"] ?: ""
    val newName = File(rawNewName).name
    val file = File(root, rawPath)
    if (!file.exists() || !server.isWithinRoot(file, rootCanonical) || newName.isBlank()) {
        context.respondText("Failed", status = HttpStatusCode.BadRequest); return
    }
    // The destination shares the source's parent, so path "docs/a.txt" with newName "b.txt" gives
    // docs/b.txt.
    val dest = File(file.parentFile, newName)
    if (!server.isWithinRoot(dest, rootCanonical)) { context.respondText("Failed", status = HttpStatusCode.BadRequest); return }
    if (file.renameTo(dest)) context.respondText("Renamed") else context.respondText("Failed", status = HttpStatusCode.BadRequest)
}
