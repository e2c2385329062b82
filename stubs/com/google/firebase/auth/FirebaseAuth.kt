package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/**
 * Stand-in for Firebase Authentication (not served here; see README "Stand-ins"). Accounts are kept
 * in this process, email and password are checked, Google ID tokens from the Google sign-in
 * stand-in are verified, ID tokens are issued (StandInIdTokens), and the auth-state and ID-token
 * listeners are called on the main thread when added and on every sign-in and sign-out, as
 * Firebase calls them.
 */
class FirebaseAuth private constructor(internal val projectId: String) {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun interface IdTokenListener {
        fun onIdTokenChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val authStateListeners = java.util.concurrent.CopyOnWriteArrayList<AuthStateListener>()
    private val idTokenListeners = java.util.concurrent.CopyOnWriteArrayList<IdTokenListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        authStateListeners += listener
        post { if (listener in authStateListeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        authStateListeners -= listener
    }

    fun addIdTokenListener(listener: IdTokenListener) {
        idTokenListeners += listener
        post { if (listener in idTokenListeners) listener.onIdTokenChanged(this) }
    }

    fun removeIdTokenListener(listener: IdTokenListener) {
        idTokenListeners -= listener
    }

    /**
     * Each Task that this class returns is already complete when the call returns, whereas
     * Firebase's Tasks complete after a network round trip.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val normalized = email.trim().lowercase()
        val error = when {
            !EMAIL.matches(normalized) -> FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 -> FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
            accountByEmail(normalized) != null -> FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else -> null
        }
        if (error != null) return Tasks.forException(error)
        val account = StandInAccount(newUid(), normalized, StandInIdTokens.hashPassword(password), null, mutableSetOf(EmailAuthProvider.PROVIDER_ID))
        synchronized(accounts) { accounts[account.uid] = account }
        return Tasks.forResult(AuthResult(signInAs(account)))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val found = findAccount(credential)
        val account = found.getOrElse { return Tasks.forException(it as Exception) }
            ?: newGoogleAccount(credential)
        return Tasks.forResult(AuthResult(signInAs(account)))
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    /**
     * The account a credential proves, null for a valid Google token of an email with no account
     * yet (signInWithCredential creates it), or the failure Firebase would report.
     */
    internal fun findAccount(credential: AuthCredential): Result<StandInAccount?> {
        if (credential.provider == GoogleAuthProvider.PROVIDER_ID) {
            // Only tokens signed by StandInIdTokens with the Google issuer pass here, so Google's
            // real ID tokens, which Firebase checks against Google's public keys, are rejected.
            val claims = credential.idToken?.let(StandInIdTokens::verify)
                ?.takeIf { it.optString("iss") == StandInIdTokens.GOOGLE_ISSUER }
                ?: return Result.failure(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."))
            val account = accountByEmail(claims.optString("email").lowercase()) ?: return Result.success(null)
            // Firebase links a verified Google email to the account that already holds it.
            account.providers += GoogleAuthProvider.PROVIDER_ID
            if (account.displayName.isNullOrBlank()) account.displayName = claims.optString("name").ifBlank { null }
            return Result.success(account)
        }
        val account = accountByEmail(credential.email.orEmpty().lowercase())
            ?: return Result.failure(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."))
        if (account.passwordHash != StandInIdTokens.hashPassword(credential.password.orEmpty())) {
            return Result.failure(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))
        }
        return Result.success(account)
    }

    internal fun deleteAccount(user: FirebaseUser) {
        synchronized(accounts) { accounts.remove(user.uid) }
        if (currentUser?.uid == user.uid) signOut()
    }

    internal fun notifyIdTokenListeners() {
        post { idTokenListeners.forEach { it.onIdTokenChanged(this) } }
    }

    private fun newGoogleAccount(credential: AuthCredential): StandInAccount {
        val claims = StandInIdTokens.verify(credential.idToken.orEmpty())!!
        val account = StandInAccount(
            newUid(), claims.optString("email").lowercase(), null,
            claims.optString("name").ifBlank { null }, mutableSetOf(GoogleAuthProvider.PROVIDER_ID),
        )
        synchronized(accounts) { accounts[account.uid] = account }
        return account
    }

    private fun signInAs(account: StandInAccount): FirebaseUser {
        val user = FirebaseUser(this, account)
        currentUser = user
        notifyListeners()
        return user
    }

    private fun notifyListeners() {
        post { authStateListeners.forEach { it.onAuthStateChanged(this) } }
        notifyIdTokenListeners()
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun accountByEmail(email: String): StandInAccount? =
        synchronized(accounts) { accounts.values.firstOrNull { it.email == email } }

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        // Accounts live only in this companion map, so they are lost when the process ends and are
        // shared by every FirebaseAuth instance, whatever its project, unlike Firebase, which
        // keeps them per project on its server.
        private val accounts = LinkedHashMap<String, StandInAccount>()
        private val instances = HashMap<String, FirebaseAuth>()

        /** Like Firebase, fails when the default FirebaseApp was not initialized. */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) {
                instances.getOrPut(app.name) { FirebaseAuth(app.options.projectId.orEmpty()) }
            }
        }
    }
}
