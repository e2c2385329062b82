/*
 * Handles a delete request: after the server's authorization check, it resolves the "path" query
 * parameter against the share root and recursively deletes that file or directory. It does so only
 * if the target exists, lies within the root by the server's check and is not the root itself;
 * otherwise it answers 400 "Denied".
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

internal class DeleteRoute(
    private val server: WifiShareServer,
    private val root: File,
    private val rootCanonical: String) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        if (!server.isAuthorized(context.call)) {
            context.call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return
        }
        // A missing parameter becomes an empty relative path, resolved against the root like any
        // other.
        val relPath = context.call.request.queryParameters["path"] ?: ""
        val target = File(root, relPath)
        // The share root itself may never be deleted
        if (target.exists() && server.isWithinRoot(target, rootCanonical) && target.canonicalPath != rootCanonical) {
            target.deleteRecursively()
            context.call.respondText("Deleted")
        } else {
            context.call.respondText("Denied", status = HttpStatusCode.BadRequest)
        }
    }
}
