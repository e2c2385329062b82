package com.zenvolix.host.ui

import androidx.compose.runtime.MutableState

// Flags the access state as refreshing, then asks the view model to re-check permissions.
private fun refreshPermissionsAndFlag(
    mainViewModel: MainViewModel,
    accessRefreshing: MutableState<Boolean>,
) {
    // Set first so the flag is already true when refreshPermissions runs.
    accessRefreshing.value = true
    mainViewModel.refreshPermissions()
}
