/*
 * One immutable reading of charger and battery state, kept in a session's snapshot list.
 */
package com.zenvolix.host.features.battery

data class ChargingSnapshot(
    val minuteMark: Int,
    val timestamp: Long,
    val wattage: Double,
    val voltageVolts: Double,
    val currentMa: Double,
    val batteryPercent: Int,
    val temperatureCelsius: Double
)
