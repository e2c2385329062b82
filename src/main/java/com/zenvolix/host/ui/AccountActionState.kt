package com.zenvolix.host.ui

/**
 * Progress of an account change (display name, deletion). RequiresReauth carries the hint for the
 * sign-in the next attempt needs, so the screen can ask for it instead of showing a bare error.
 */
sealed interface AccountActionState {
    data object Idle : AccountActionState
    data object Working : AccountActionState
    data class Error(val message: String) : AccountActionState
    data class RequiresReauth(val hint: String) : AccountActionState
}
