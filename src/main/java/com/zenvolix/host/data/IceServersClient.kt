package com.zenvolix.host.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One ICE server as the Zenvolix server lists it: STUN urls carry no username or credential. */
data class IceServerEntry(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)

/**
 * The HTTP side of the Zenvolix server: GET /health for the Zenvolix screen's health test and
 * GET /ice-servers (with the Firebase ID token, since TURN credentials are private) for the peer
 * connection of a screen share. Both run on Dispatchers.IO.
 */
class IceServersClient {

    /**
     * Reads {ok, firebaseConfigured, turnConfigured}; latencyMs spans the whole request, connect
     * included. A network or HTTP failure is thrown with its message, which the health state shows.
     */
    suspend fun checkHealth(baseUrl: String): ServerHealthResult = withContext(Dispatchers.IO) {
        val startedAt = System.nanoTime()
        val json = getJson("${baseUrl.trimEnd('/')}/health", bearerToken = null)
        ServerHealthResult(
            ok = json.optBoolean("ok", false),
            firebaseConfigured = json.optBoolean("firebaseConfigured", false),
            turnConfigured = json.optBoolean("turnConfigured", false),
            latencyMs = (System.nanoTime() - startedAt) / 1_000_000,
        )
    }

    /** `urls` may be one string or an array, as in the WebRTC RTCIceServer JSON. */
    suspend fun fetchIceServers(baseUrl: String, idToken: String): Result<List<IceServerEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val servers = getJson("${baseUrl.trimEnd('/')}/ice-servers", idToken).optJSONArray("iceServers") ?: JSONArray()
                (0 until servers.length()).map { i ->
                    val server = servers.getJSONObject(i)
                    val urls = server.optJSONArray("urls")?.let { a -> (0 until a.length()).map(a::getString) }
                        ?: listOf(server.getString("urls"))
                    IceServerEntry(
                        urls = urls,
                        username = server.optString("username", "").ifBlank { null },
                        credential = server.optString("credential", "").ifBlank { null },
                    )
                }
            }
        }

    private fun getJson(url: String, bearerToken: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            bearerToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Server answered HTTP $code")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5_000
    }
}
