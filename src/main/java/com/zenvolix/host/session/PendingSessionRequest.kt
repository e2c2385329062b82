/*
 * Holds a session id and requester ids; the device id is nullable.
 */
package com.zenvolix.host.session

data class PendingSessionRequest(
    val sessionId: String,
    val requesterDeviceId: String?,
    val requesterUid: String
)
