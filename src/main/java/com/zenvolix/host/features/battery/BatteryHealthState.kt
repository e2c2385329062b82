package com.zenvolix.host.features.battery

/**
 * Built by BatteryRepository.getHealthState from the stored sessions. Until isCalibrated,
 * estimatedCapacityMah is the design capacity and healthPercentage reads 100.
 */
data class BatteryHealthState(
    val designCapacityMah: Int,
    val estimatedCapacityMah: Int,
    val healthPercentage: Int,
    val totalSessions: Int,
    val benchmarkSessionsCount: Int,
    val totalMahAnalyzed: Int,
    val totalPercentAnalyzed: Int,
    val cumulativeWear: Double,
    val isCalibrated: Boolean
)
