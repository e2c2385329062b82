/*
 * Sends the contents of one file under the shared root to authorized callers as plain text, with
 * the path query parameter resolved against the root.
 */
package com.zenvolix.host.features.network

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

/** Returns the raw text content of a file. */
internal class TextFileHandler(
    private val server: WifiShareServer, private val root: File, private val rootCanonical: String
) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        if (!server.isAuthorized(context.call)) {
            context.call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return
        }
        val relPath = context.call.request.queryParameters["path"] ?: ""
        val target = File(root, relPath)
        // Missing files, directories and paths that resolve outside the root all get the same 404,
        // so the response does not say which check failed.
        if (!target.exists() || target.isDirectory || !server.isWithinRoot(target, rootCanonical)) {
            context.call.respondText("Not found", status = HttpStatusCode.NotFound)
            return
        }
        // The whole file is read into memory as one string before it is sent.
        context.call.respondText(target.readText(), ContentType.Text.Plain)
    }
}
