package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

/** Stand-in (Firebase Auth): one provider linked to an account. */
interface UserInfo {
    val providerId: String
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var displayName: String? = null
        fun setDisplayName(name: String?): Builder = apply { displayName = name }
        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}

/** An account the Firebase Auth stand-in keeps in this process (its "backend"). */
internal class StandInAccount(
    val uid: String,
    var email: String?,
    var passwordHash: String?,
    var displayName: String?,
    val providers: MutableSet<String>,
)

/**
 * Stand-in (Firebase Auth): the signed-in user. ID tokens last an hour and are reissued on a
 * forced refresh; deleting the account needs a sign-in from the last five minutes, as Firebase asks.
 */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    internal val account: StandInAccount,
) {
    internal var lastSignInAtMs: Long = System.currentTimeMillis()
    private var cachedToken: String? = null

    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val providerData: List<UserInfo>
        get() = account.providers.map { id -> object : UserInfo { override val providerId = id } }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val cached = cachedToken
        // A cached token is reused until it has actually expired, while Firebase refreshes one
        // that is within five minutes of expiry.
        if (!forceRefresh && cached != null && StandInIdTokens.verify(cached) != null) {
            return Tasks.forResult(GetTokenResult(cached))
        }
        val nowSec = System.currentTimeMillis() / 1000
        val projectId = auth.projectId
        val token = StandInIdTokens.sign(
            JSONObject()
                .put("iss", "https://securetoken.google.com/$projectId")
                .put("aud", projectId)
                .put("sub", uid)
                .put("user_id", uid)
                .put("email", email.orEmpty())
                .put("iat", nowSec)
                .put("exp", nowSec + 3600)
        )
        cachedToken = token
        // Firebase tells ID-token listeners of every new token, not only of sign-in changes.
        if (cached != null) auth.notifyIdTokenListeners()
        return Tasks.forResult(GetTokenResult(token))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        // A null display name keeps the old one here, whereas Firebase's setDisplayName(null)
        // removes it.
        request.displayName?.let { account.displayName = it }
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> {
        val checked = auth.findAccount(credential)
        if (checked.isFailure) return Tasks.forException(checked.exceptionOrNull() as Exception)
        if (checked.getOrNull()?.uid != uid) {
            return Tasks.forException(
                FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.")
            )
        }
        lastSignInAtMs = System.currentTimeMillis()
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        if (System.currentTimeMillis() - lastSignInAtMs > RECENT_LOGIN_MS) {
            return Tasks.forException(
                FirebaseAuthRecentLoginRequiredException(
                    "ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request.",
                )
            )
        }
        auth.deleteAccount(this)
        return Tasks.forResult(null)
    }

    private companion object {
        const val RECENT_LOGIN_MS = 5 * 60 * 1000L
    }
}
