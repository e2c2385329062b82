/*
 * Carries an incoming session's id with the requesting device and user ids.
 */
package com.zenvolix.host.signaling

data class IncomingSessionEvent(
    val sessionId: String,
    val requesterDeviceId: String,
    val requesterUid: String
)
