/*
 * Outcome of one ADB command, where error defaults to null when no error is given.
 */
package com.zenvolix.host.core.adb

data class AdbCommandResult(
    val command: String,
    val output: String,
    val success: Boolean,
    val error: String? = null
)
