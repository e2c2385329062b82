/*
 * Sends one regular file from under the shared root to an authorized caller, with 401 for
 * unauthorized requests and 404 for missing, directory or out-of-root paths.
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.io.File

internal suspend fun io.ktor.util.pipeline.PipelineContext<Unit, ApplicationCall>.handleFile(
    server: WifiShareServer,
    root: File,
    rootCanonical: String
) {
    if (!server.isAuthorized(call)) {
        call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        return
    }
    val relPath = call.request.queryParameters["path"].orEmpty()
    // An empty path resolves to root itself, which the isDirectory check then rejects as not
    // found.
    val target = File(root, relPath)
    if (!target.exists() || target.isDirectory || !server.isWithinRoot(target, rootCanonical)) {
        call.respondText("Not found", status = HttpStatusCode.NotFound)
        return
    }
    call.respondFile(target)
}
