package com.google.firebase.auth

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Stand-in part: the ID tokens that the Firebase Auth and Google sign-in stand-ins issue. They are
 * JWTs signed with HMAC-SHA256 over a secret shared with the stand-in Zenvolix server
 * (stubs/server), so the server checks a token without calling the app. The secret is the
 * ZENVOLIX_AUTH_SECRET environment variable, or the same default on both sides.
 */
object StandInIdTokens {
    const val DEFAULT_SECRET = "zenvolix-local-auth-secret"
    const val GOOGLE_ISSUER = "https://accounts.google.com"

    private val secret: ByteArray
        get() = (System.getenv("ZENVOLIX_AUTH_SECRET")?.takeIf { it.isNotBlank() } ?: DEFAULT_SECRET)
            .toByteArray()

    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun sign(claims: JSONObject): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(claims.toString().toByteArray())
        return "$header.$payload.${mac("$header.$payload")}"
    }

    /** The claims of a token whose signature holds and which has not expired, else null. */
    fun verify(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = mac("${parts[0]}.${parts[1]}")
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        }.getOrNull() ?: return null
        return claims.takeIf { it.optLong("exp") * 1000 > System.currentTimeMillis() }
    }

    fun hashPassword(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun mac(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return encoder.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
