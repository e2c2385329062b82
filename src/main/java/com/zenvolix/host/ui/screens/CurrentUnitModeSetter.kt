package com.zenvolix.host.ui.screens

import com.zenvolix.host.features.battery.BatteryViewModel

/**
 * Passes the mode integer through unchanged; this class does no validation itself.
 */
private class CurrentUnitModeSetter(receiver: BatteryViewModel) : (Int) -> Unit {
    val vm: BatteryViewModel = receiver

    override fun invoke(mode: Int) {
        vm.setCurrentUnitMode(mode)
    }
}
