/*
 * Accepts a multipart upload into a location under the share root. After the authorization check
 * and the server's uploads switch, it resolves the "path" query parameter to an existing target
 * inside the root. It writes each file part there under its base name, discards every other part,
 * and then redirects back to the listing for that path.
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLEncoder

internal class UploadRoute(
    private val server: WifiShareServer,
    private val root: File,
    private val rootCanonical: String) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        if (!server.isAuthorized(context.call)) {
            context.call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return
        }
        if (!server.uploadsAllowed) {
            context.call.respondText("Uploads disabled", status = HttpStatusCode.Forbidden)
            return
        }
        val relPath = context.call.request.queryParameters["path"] ?: ""
        val upTarget = if (relPath.isEmpty()) root else File(root, relPath)
        if (!upTarget.exists() || !server.isWithinRoot(upTarget, rootCanonical)) {
            context.call.respondText("Invalid directory", status = HttpStatusCode.BadRequest)
            return
        }
        // Canonicalized once, so each part's destination is compared against one resolved form
        // without symlinks or dot segments.
        val upTargetCanon = upTarget.canonicalPath
        val multi = context.call.receive<MultiPartData>()
        multi.forEachPart { part ->
            if (part is PartData.FileItem) {
                // Only the last segment of the client's name is kept, so "a/b/c.txt" becomes
                // "c.txt"; a missing or blank name becomes "upload.bin".
                val rawUpName = File(part.originalFileName ?: "upload.bin").name.ifBlank { "upload.bin" }
                val outFile = File(upTarget, rawUpName)
                val outFileCanon = outFile.canonicalPath
                // Only write files that stay inside the upload directory
                if (outFileCanon.startsWith(upTargetCanon + File.separator)) {
                    val ins: InputStream = part.streamProvider()
                    // FileOutputStream opens without append, so an existing file with the same
                    // name is overwritten.
                    ins.use { input -> FileOutputStream(outFile).use { output -> input.copyTo(output) } }
                    part.dispose()
                } else { part.dispose() }
            } else { part.dispose() }
        }
        // The relative path is URL-encoded so the listing reopens at the upload location.
        context.call.respondRedirect("/?path=" + URLEncoder.encode(relPath, "UTF-8"))
    }
}
