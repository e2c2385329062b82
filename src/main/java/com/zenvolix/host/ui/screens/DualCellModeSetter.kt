package com.zenvolix.host.ui.screens

import com.zenvolix.host.features.battery.BatteryViewModel

/**
 * Function object passing each toggle value straight to the battery view model.
 */
private class DualCellModeSetter(receiver: BatteryViewModel) : (Boolean) -> Unit {
    val vm: BatteryViewModel = receiver

    override fun invoke(value: Boolean) {
        vm.setDualCellMode(value)
    }
}
