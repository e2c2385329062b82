/*
 * Links a device trigger to a profile by id; new rules start enabled by default.
 */
package com.zenvolix.host.features.audio

data class AutomationRule(
    val id: String,
    val trigger: AutomationTrigger,
    val profileId: String,
    val enabled: Boolean = true
)
