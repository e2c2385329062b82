/*
 * An immutable snapshot of battery readings and charging figures, with a default for every field,
 * so an empty instance can be built and then changed through the generated copy.
 */
package com.zenvolix.host.features.battery

/**
 * Kotlin evaluates defaults in order, so voltageVolts takes whatever cellVoltageVolts was given;
 * both time estimates stay null unless set.
 */
data class LiveBatteryState(
    val wattage: Double = 0.0,
    val cellVoltageVolts: Double = 0.0,
    val packVoltageVolts: Double = 0.0,
    val voltageVolts: Double = cellVoltageVolts,
    val currentMa: Double = 0.0,
    val rawVoltageVolts: Double = 0.0,
    val rawCurrentMa: Double = 0.0,
    val batteryConfiguration: String = "1S Single-Cell",
    val isDualCellModeEnabled: Boolean = false,
    val isSeriesPackDetected: Boolean = false,
    val batteryPercent: Int = 0,
    val temperatureCelsius: Double = 0.0,
    val isCharging: Boolean = false,
    val isScreenOn: Boolean = true,
    val pluggedSource: String = "Unplugged",
    val health: String = "Good",
    val chargeSpeedCategory: String = "Discharging",
    val chargeSpeedPercentPerHour: Double = 0.0,
    val estimatedTimeToTargetMinutes: Int? = null,
    val estimatedTimeToFullMinutes: Int? = null,
    val sessionCycleWear: Double = 0.0,
    val chargeAlarmPercent: Int = 80,
    val chargeCounterUah: Long = 0L
)
