/*
 * Holds free and total storage in gigabytes, both defaulting to zero.
 */
package com.zenvolix.host.ui

data class StorageSnapshot(
    val freeGb: Double = 0.0,
    val totalGb: Double = 0.0
)
