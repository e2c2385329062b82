/*
 * Identifies which session ended and the device id it came from.
 */
package com.zenvolix.host.signaling

data class SessionEndEvent(
    val sessionId: String,
    val fromDeviceId: String
)
