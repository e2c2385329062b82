package com.zenvolix.host.features.explore.ui

import androidx.compose.runtime.MutableState

import com.zenvolix.host.features.explore.PermissionDetail

// Click handler that collapses the permission if expanded, otherwise expands it.
internal class ToggleExpandedPermission(
    private val isExpanded: Boolean,
    private val perm: PermissionDetail,
    private val expandedPermission: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // One shared name means expanding this permission collapses any other; isExpanded is
        // captured at construction.
        expandedPermission.value = if (isExpanded) null else perm.name
    }
}
