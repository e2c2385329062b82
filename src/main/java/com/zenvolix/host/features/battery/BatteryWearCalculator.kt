/*
 * Turns a charge from one percentage to another into a wear figure by taking the difference of a
 * per-percentage wear level. At or above 65 percent the level is 1 / 2^((V_MAX − v) × 10), with v
 * read from the table. Below 65 percent it scales linearly from the 65 percent level down to zero.
 */
package com.zenvolix.host.features.battery

import kotlin.math.pow

object BatteryWearCalculator {

    private val OCV_TABLE = floatArrayOf(
        3.362f, 3.402f, 3.439f, 3.473f, 3.504f,
        3.532f, 3.558f, 3.581f, 3.602f, 3.621f,
        3.638f, 3.654f, 3.668f, 3.680f, 3.691f,
        3.701f, 3.709f, 3.717f, 3.724f, 3.730f,
        3.735f, 3.739f, 3.743f, 3.747f, 3.750f,
        3.753f, 3.756f, 3.758f, 3.761f, 3.763f,
        3.765f, 3.768f, 3.770f, 3.773f, 3.775f,
        3.778f, 3.781f, 3.784f, 3.788f, 3.792f,
        3.796f, 3.800f, 3.804f, 3.809f, 3.814f,
        3.820f, 3.826f, 3.832f, 3.838f, 3.845f,
        3.852f, 3.859f, 3.866f, 3.874f, 3.882f,
        3.890f, 3.899f, 3.908f, 3.917f, 3.926f,
        3.935f, 3.944f, 3.954f, 3.964f, 3.973f,
        3.983f, 3.993f, 4.003f, 4.013f, 4.023f,
        4.033f, 4.043f, 4.054f, 4.064f, 4.074f,
        4.084f, 4.094f, 4.104f, 4.114f, 4.124f,
        4.134f, 4.144f, 4.154f, 4.164f, 4.174f,
        4.184f, 4.194f, 4.205f, 4.215f, 4.225f,
        4.236f, 4.247f, 4.258f, 4.269f, 4.281f,
        4.293f, 4.306f, 4.319f, 4.333f, 4.350f
    )

    /**
     * Declared after the table because object properties initialise in order and getVoltage reads
     * the table.
     */
    private val V_MAX = OCV_TABLE.last()
    private val V_65 = getVoltage(65)

    private fun getVoltage(percent: Int): Float {
        val idx = (percent - 1).coerceIn(0, OCV_TABLE.size - 1)
        return OCV_TABLE[idx]
    }

    private fun wearAt(percent: Int): Double {
        val clamped = percent.coerceIn(0, 100)
        if (clamped <= 0) return 0.0
        
        val v = getVoltage(clamped)
        return if (clamped < 65) {
            // Wear rule below 65%
            val rate = 1.0 / 2.0.pow((V_MAX - V_65) * 10.0)
            // For example, 13 percent gets one fifth of the 65 percent level, and at 65 both
            // branches give the same value.
            rate * (clamped / 65.0)
        } else {
            // Wear rule at or above 65%
            1.0 / 2.0.pow((V_MAX - v) * 10.0)
        }
    }

    /**
     * Calculates the wear accumulated between startPercent and endPercent.
     * Returns a value rounded to 2 decimal places.
     */
    fun calculateWear(startPercent: Int, endPercent: Int): Double {
        // Equal or falling percentages, such as 80 to 60, give no wear.
        if (endPercent <= startPercent) return 0.0
        
        val start = wearAt(startPercent)
        // calculateWear(65, 100) is 1.0 minus the 65 percent level, since wearAt(100) is 1 / 2^0.
        val end = wearAt(endPercent)
        val wear = (end - start).coerceAtLeast(0.0)
        
        // Round to 2 decimal places
        return Math.round(wear * 100.0) / 100.0
    }
}
