/*
 * Outcome of a shell command, with captured output; only exit code 0 counts as success.
 */
package com.zenvolix.host.features.audio

data class ShellResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String
) {
    val isSuccess: Boolean get() = exitCode == 0
}
