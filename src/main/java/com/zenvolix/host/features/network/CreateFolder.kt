/*
 * Creates a folder under the shared root. Callers without authorization get 401. The name is cut
 * to its last path segment, and the parent and the new folder are each checked with
 * server.isWithinRoot. Failed checks return 400 "Invalid folder".
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

suspend fun PipelineContext<Unit, ApplicationCall>.createFolder(server: WifiShareServer, root: File, rootCanonical: String) {
    if (!server.isAuthorized(context)) { context.respondText("Unauthorized", status = HttpStatusCode.Unauthorized); return }
    val rawPath = context.request.queryParameters["path"] ?: ""
    val rawName = context.request.queryParameters["name"] ?: ""
    // Only the last segment is kept, so "a/b" becomes "b" and exactly one level is added beneath
    // parentDir.
    val name = File(rawName).name
    val parentDir = if (rawPath.isEmpty()) root else File(root, rawPath)
    if (!parentDir.exists() || !server.isWithinRoot(parentDir, rootCanonical) || name.isBlank()) {
        context.respondText("Invalid folder", status = HttpStatusCode.BadRequest); return
    }
    val newFolder = File(parentDir, name)
    if (!server.isWithinRoot(newFolder, rootCanonical)) { context.respondText("Invalid folder", status = HttpStatusCode.BadRequest); return }
    // The response is "Created" whatever mkdirs returns.
    newFolder.mkdirs()
    context.respondText("Created")
}
