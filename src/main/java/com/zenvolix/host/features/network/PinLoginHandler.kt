/*
 * Processes a submitted PIN form. A trimmed entry that matches the server's active PIN gets an
 * HTTP-only cookie holding the server's session token, then a redirect to the root page. Any other
 * entry re-renders the login page with its error flag set and a 401 status.
 */
package com.zenvolix.host.features.network

import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Handles PIN form submission and session cookie issuance. */
internal class PinLoginHandler(private val server: WifiShareServer) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        if (!server.pinRequired) {
            context.call.respondRedirect("/")
            return
        }
        val params = context.call.receive<Parameters>()
        val enteredPin = params["pin"]?.trim().orEmpty()
        val expectedPin = server._activePin.value
        val token = server.sessionToken
        // Both the active PIN and the token must be set, so a server without either rejects every
        // entry; a missing pin field becomes an empty string.
        if (expectedPin != null && token != null && enteredPin == expectedPin) {
            context.call.response.cookies.append(
                Cookie(
                    name = "zenvolix_share_session",
                    value = token,
                    path = "/",
                    httpOnly = true
                )
            )
            context.call.respondRedirect("/")
        } else {
            context.call.respondText(
                server.buildPinLoginHtml(true),
                ContentType.Text.Html,
                HttpStatusCode.Unauthorized
            )
        }
    }
}
