/*
 * Holds battery discharge figures as immutable values: drain rates, currents, minute counts and
 * projected hours.
 */
package com.zenvolix.host.features.battery

/**
 * Every field defaults to zero or false, so DischargeStats() gives an all-zero instance with
 * hasMeasuredData false.
 */
data class DischargeStats(
    val screenOnDrainPercentPerHour: Double = 0.0,
    val screenOffDrainPercentPerHour: Double = 0.0,
    val deepSleepPercentage: Double = 0.0,
    val projectedScreenOnHours: Double = 0.0,
    val projectedStandbyHours: Double = 0.0,
    val projectedCombinedHours: Double = 0.0,
    val screenOnCurrentMa: Double = 0.0,
    val screenOffCurrentMa: Double = 0.0,
    val screenOnMinutes: Int = 0,
    val screenOffMinutes: Int = 0,
    val deepSleepMinutes: Int = 0,
    val hasMeasuredData: Boolean = false
)
