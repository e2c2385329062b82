/*
 * Replaces the contents of an existing file under the shared root with the request body decoded as
 * text. It runs the same authorization and path checks as the download handler. It then takes the
 * charset from Content-Type, reads the whole body through a byte channel, and writes the decoded
 * text over the target.
 */
package com.zenvolix.host.features.network

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.http.BadContentTypeFormatException
import java.io.File
import kotlin.io.writeText
import kotlin.reflect.typeOf
import kotlin.text.Charsets

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleSaveFile(
    server: WifiShareServer,
    root: File,
    rootCanonical: String
) {
    if (!server.isAuthorized(call)) {
        call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        return
    }
    val relPath = call.request.queryParameters["path"].orEmpty()
    val target = File(root, relPath)
    // Only existing regular files pass this check, so this handler never creates a new file.
    if (!target.exists() || target.isDirectory || !server.isWithinRoot(target, rootCanonical)) {
        call.respondText("Not found", status = HttpStatusCode.NotFound)
        return
    }
    val charset = try {
        // With no charset in the header, the body is decoded as UTF-8, and a malformed header is
        // rethrown as BadRequestException.
        call.request.contentCharset() ?: Charsets.UTF_8
    } catch (cause: BadContentTypeFormatException) {
        throw BadRequestException(
            "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
            cause
        )
    }
    val channel = call.receiveNullable<ByteReadChannel>()
        ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    // The whole body is buffered in memory before writing, and writeText encodes in UTF-8, so a
    // Latin-1 upload is stored as UTF-8.
    val text = channel.readRemaining().readText(charset)
    target.writeText(text)
    call.respondText("Saved")
}
