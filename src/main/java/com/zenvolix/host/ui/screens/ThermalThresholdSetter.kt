package com.zenvolix.host.ui.screens

import com.zenvolix.host.features.battery.BatteryViewModel

/**
 * Forwards the threshold as given; no clamping or range check happens here.
 */
private class ThermalThresholdSetter(receiver: BatteryViewModel) : (Float) -> Unit {
    val vm: BatteryViewModel = receiver

    override fun invoke(value: Float) {
        vm.setThermalThreshold(value)
    }
}
