/*
 * Lists the audio event kinds, which are persisted by name, so renaming a constant empties the
 * stored history on load.
 */
package com.zenvolix.host.features.audio

enum class AudioEventType {
    DEVICE_CONNECTED,
    DEVICE_DISCONNECTED,
    OUTPUT_CHANGED,
    INPUT_CHANGED,
    PROFILE_ACTIVATED,
    ROUTING_LOCKED,
    ROUTING_UNLOCKED,
    SERVICE_STARTED,
    SERVICE_STOPPED,
    CAPTURE_STARTED,
    CAPTURE_ENDED,
    MODE_CHANGED,
    ERROR
}
