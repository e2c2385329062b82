package com.zenvolix.host.data

/**
 * ok is a separate flag from firebaseConfigured and turnConfigured; latencyMs is in milliseconds.
 */
data class ServerHealthResult(
    val ok: Boolean,
    val firebaseConfigured: Boolean,
    val turnConfigured: Boolean,
    val latencyMs: Long,
)
