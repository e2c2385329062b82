package com.google.firebase.auth

/** Stand-in (Firebase Auth): what a sign-in or re-authentication presents. */
open class AuthCredential internal constructor(
    val provider: String,
    internal val email: String? = null,
    internal val password: String? = null,
    internal val idToken: String? = null,
)

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential =
        AuthCredential(PROVIDER_ID, email = email.trim(), password = password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /** The Google ID token from the sign-in provider; the access token is not used. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken = idToken)
}

/** Errors carry Firebase's error codes and messages; the app shows the message. */
open class FirebaseAuthException(val errorCode: String, message: String) :
    com.google.firebase.FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
