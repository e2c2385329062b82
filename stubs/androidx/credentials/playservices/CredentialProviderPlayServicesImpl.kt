package androidx.credentials.playservices

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.StandInIdTokens
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Stand-in for Google's sign-in service behind androidx.credentials (Play services' provider, not
 * served here; see README "Stand-ins"). CredentialManager loads this class by the name in the
 * manifest's CREDENTIAL_PROVIDER_KEY meta-data when the platform has no credential service, as
 * under Robolectric. It answers a Google ID option with a Google ID token for the first Google
 * account on the device (AccountManager, type com.google), signed as StandInIdTokens signs, for the
 * requested server client id; with no such account it reports NoCredentialException.
 */
class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val clientId = request.credentialOptions.firstNotNullOfOrNull {
            (it as? GetGoogleIdOption)?.serverClientId ?: (it as? GetSignInWithGoogleOption)?.serverClientId
        }
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        if (clientId == null || account == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account is available.")) }
            return
        }
        val email = account.name.lowercase()
        val name = email.substringBefore('@')
        val nowSec = System.currentTimeMillis() / 1000
        val idToken = StandInIdTokens.sign(
            JSONObject()
                .put("iss", StandInIdTokens.GOOGLE_ISSUER)
                .put("aud", clientId)
                .put("sub", StandInIdTokens.hashPassword(email).take(21))
                .put("email", email)
                .put("email_verified", true)
                .put("name", name)
                .put("iat", nowSec)
                .put("exp", nowSec + 3600)
        )
        val credential = GoogleIdTokenCredential(email, idToken, name, null, null, null, null)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google sign-in creates no credentials.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The manifest service that carries the provider's class name, as Play services' AAR declares. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
