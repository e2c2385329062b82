package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

/**
 * Zips one file or folder under root in place, beside the original, and replies with plain text
 * rather than the archive.
 */
internal class ZipPathHandler(
    private val server: WifiShareServer,
    private val root: File,
    private val rootCanonical: String
) {
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.isAuthorized(call)) {
            call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized); return
        }
        // A missing "path" parameter becomes empty, so the target is root itself.
        val path = call.request.queryParameters["path"] ?: ""
        val target = File(root, path)
        // The archive goes next to the target. Root is used when that parent is outside root, as
        // it is for root itself (zipMultiple leaves the archive out of what it zips).
        val zipDir = target.parentFile?.takeIf { server.isWithinRoot(it, rootCanonical) } ?: root
        if (!target.exists() || !server.isWithinRoot(target, rootCanonical)) {
            call.respondText("Not found", status = HttpStatusCode.NotFound)
            return
        }
        // For example, path "docs/a.txt" writes "a.txt.zip" into the canonical docs folder.
        server.fileRepository.zipMultiple(listOf(target.canonicalPath), zipDir.canonicalPath + "/" + target.name + ".zip")
        call.respondText("Zipped")
    }
}
