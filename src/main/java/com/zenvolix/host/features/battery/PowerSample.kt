/*
 * An immutable record of one timestamped power reading and charging flag.
 */
package com.zenvolix.host.features.battery

data class PowerSample(
    val timestamp: Long,
    val wattage: Double,
    val currentMa: Double,
    val temperatureCelsius: Double,
    val isCharging: Boolean
)
