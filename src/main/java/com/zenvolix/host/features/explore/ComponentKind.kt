/*
 * Lists the four component kinds, each with its label text.
 */
package com.zenvolix.host.features.explore

enum class ComponentKind(val label: String) {
    ACTIVITY("Activity"),
    SERVICE("Service"),
    RECEIVER("Receiver"),
    PROVIDER("Provider");
}
