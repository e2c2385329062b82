/*
 * Shows an HTML listing of one directory under the shared root to an authorized caller, and sends
 * others the PIN login page. The path query parameter is resolved against root and checked against
 * the canonical root. Its sorted entries are then passed to buildIndexHtml.
 */
package com.zenvolix.host.features.network

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.io.File

internal suspend fun io.ktor.util.pipeline.PipelineContext<Unit, ApplicationCall>.handleDirectory(
    server: WifiShareServer,
    root: File,
    rootCanonical: String
) {
    if (!server.isAuthorized(call)) {
        call.respondText(server.buildPinLoginHtml(false), ContentType.Text.Html)
        return
    }
    val relPath = call.request.queryParameters["path"].orEmpty()
    val currentDir = if (relPath.isEmpty()) root else File(root, relPath)
    // A missing or out-of-root directory redirects to the root listing and does not return an
    // error status.
    if (!currentDir.exists() || !server.isWithinRoot(currentDir, rootCanonical)) {
        call.respondRedirect("/", permanent = false)
        return
    }
    // Directories sort first because false orders before true, and names compare
    // case-insensitively, so "b.txt" comes before "C.txt". listFiles gives null for a
    // non-directory, which renders as an empty listing.
    val files = currentDir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).orEmpty()
    call.respondText(server.buildIndexHtml(rootCanonical, currentDir, files), ContentType.Text.Html)
}
