/*
 * Unzips an archive under the shared root for authorized callers. The path query parameter is
 * resolved against the root and checked to exist, stay inside the root and end in .zip. It is then
 * passed to the server's file repository, whose boolean result chooses a 200 Extracted or a 400
 * Failed reply.
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File

/** Extracts a ZIP file into a sibling `<name>_extracted` directory. */
internal class ZipExtractHandler(
    private val server: WifiShareServer, private val root: File, private val rootCanonical: String
) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        if (!server.isAuthorized(context.call)) {
            context.call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return
        }
        val relPath = context.call.request.queryParameters["path"] ?: ""
        val target = File(root, relPath)
        // A target with no parent path falls back to the root as the folder that receives the
        // extraction.
        val parentDir = target.parentFile ?: root

        if (!target.exists() || !server.isWithinRoot(
                target, rootCanonical
            ) || !target.name.endsWith(".zip", true)
        ) {
            context.call.respondText("Not found", status = HttpStatusCode.NotFound)
            return
        }

        // For example, photos.zip becomes photos_extracted, created beside the archive.
        val destDirName = target.name.removeSuffix(".zip") + "_extracted"
        val destDir = parentDir.canonicalPath + "/" + destDirName
        if (server.fileRepository.unzip(target.canonicalPath, destDir)) {
            context.call.respondText("Extracted")
        } else {
            context.call.respondText("Failed", status = HttpStatusCode.BadRequest)
        }
    }
}
