/*
 * Creates an empty file in a folder under the shared root. Callers without authorization get 401.
 * The folder and the new file's location are each checked with server.isWithinRoot before
 * server.fileRepository writes the file. Every other rejection returns 400 "Invalid file".
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

suspend fun PipelineContext<Unit, ApplicationCall>.createFile(server: WifiShareServer, root: File, rootCanonical: String) {
    if (!server.isAuthorized(context)) { context.respondText("Unauthorized", status = HttpStatusCode.Unauthorized); return }
    val rawPath = context.request.queryParameters["path"] ?: ""
    val rawName = context.request.queryParameters["name"] ?: ""
    val name = File(rawName).name // strip traversal
    // An empty path means the root itself; otherwise the path is joined onto root, so "docs" gives
    // root/docs.
    val parentDir = if (rawPath.isEmpty()) root else File(root, rawPath)
    if (!parentDir.exists() || !server.isWithinRoot(parentDir, rootCanonical) || name.isBlank()) {
        context.respondText("Invalid file", status = HttpStatusCode.BadRequest); return
    }
    val newFile = File(parentDir, name)
    if (!server.isWithinRoot(newFile, rootCanonical)) { context.respondText("Invalid file", status = HttpStatusCode.BadRequest); return }
    // The repository gets the canonical parent path and empty content, and its boolean result
    // picks "Created" or 400.
    val success = server.fileRepository.createFile(parentDir.canonicalPath, name, "")
    if (success) context.respondText("Created") else context.respondText("Invalid file", status = HttpStatusCode.BadRequest)
}
