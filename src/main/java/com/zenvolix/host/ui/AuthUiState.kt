/*
 * Immutable snapshot of Firebase configuration and sign-in state for the UI. Its defaults describe
 * an unconfigured, signed-out user with nothing loading and no error.
 */
package com.zenvolix.host.ui

import com.zenvolix.host.data.FirebaseConfigStatus

data class AuthUiState(
    val isFirebaseConfigured: Boolean = false,
    val configStatus: FirebaseConfigStatus = FirebaseConfigStatus(false),
    val isSignedIn: Boolean = false,
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val isPasswordUser: Boolean = false,
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
