/*
 * Holds one charging session's start and end readings, stored statistics and captured snapshots,
 * and derives duration, gain, overcharge, efficiency and hourly rate on each read. While endTime
 * is null, duration and rate are measured against the current clock, so they keep changing for an
 * open session.
 */
package com.zenvolix.host.features.battery

data class ChargingSession(
    val sessionId: String,
    val startTime: Long,
    var endTime: Long? = null,
    val startBatteryPercent: Int,
    var endBatteryPercent: Int = startBatteryPercent,
    val chargerType: String = "AC Charger",
    var peakWattage: Double = 0.0,
    var averageWattage: Double = 0.0,
    var averagePercentPerHour: Double = 0.0,
    var cycleWear: Double = 0.0,
    var energyMahGained: Int = 0,
    var to100PercentMah: Int = 0,
    var deepSleepFraction: Double = 0.0,
    val intervalMinutes: Int = 5,
    val snapshots: MutableList<ChargingSnapshot> = mutableListOf()
) {
    val durationMinutes: Int
        get() {
            val end = endTime ?: System.currentTimeMillis()
            // Integer division truncates partial minutes, and a clock behind startTime yields 0
            // rather than a negative duration.
            return ((end - startTime) / 60_000L).toInt().coerceAtLeast(0)
        }

    val percentageGain: Int
        get() = (endBatteryPercent - startBatteryPercent).coerceAtLeast(0)

    val overchargeMah: Int
        get() = if (to100PercentMah > 0) (energyMahGained - to100PercentMah).coerceAtLeast(0) else 0

    // Percentage gained per unit of cycle wear; 100 when wear is negligible but charge was gained.
    val efficiencyPercent: Int
        get() = when {
            cycleWear > 0.009 -> (percentageGain / cycleWear).toInt().coerceIn(0, 999)
            percentageGain > 0 -> 100
            else -> 0
        }

    // Measured rate rounded to one decimal; falls back to the stored average for very short or gainless sessions.
    val percentPerHour: Double
        get() {
            val end = endTime ?: System.currentTimeMillis()
            val hoursWorked = (end - startTime) / 3_600_000.0
            // 0.005 hours is 18 seconds.
            return if (hoursWorked > 0.005 && percentageGain > 0) {
                (Math.round((percentageGain / hoursWorked) * 10.0) / 10.0)
            } else {
                averagePercentPerHour
            }
        }
}
