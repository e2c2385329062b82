package com.zenvolix.host.ui.screens

import com.zenvolix.host.ui.MainViewModel

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class FilesConfirmDeleteSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setFilesConfirmDelete(value) }
}
