/*
 * Holds an APK's signing certificate details as strings, including SHA-1 and SHA-256 fingerprints
 * and the signing scheme.
 */
package com.zenvolix.host.features.explore

data class ApkSigningInfo(
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validUntil: String,
    val sha1Fingerprint: String,
    val sha256Fingerprint: String,
    val scheme: String,
)
