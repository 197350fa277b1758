/*
 * Sends JSON POST requests to the server's mobile API endpoint on the IO dispatcher and returns
 * the parsed reply. The server URL and token are read from SessionStore on every call, so changes
 * to the session apply to the next request. Any non-2xx status or a reply without a true "ok" flag
 * throws ApiException with the server's error text.
 */
package com.ralderel.rutapan

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(context: Context) {
    private val session = SessionStore(context)

    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build()

    suspend fun post(action: String, payload: JSONObject = JSONObject(), authenticated: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            // The caller's payload is modified in place, so a reused object keeps the "accion" key
            // from its last call.
            payload.put("accion", action)
            // Trimming trailing slashes lets a stored URL with or without a final "/" resolve to
            // the same endpoint path.
            val url = session.serverUrl.trimEnd('/') + "/mobile/api.php"
            val request = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .header("X-RutaPan-App", BuildConfig.VERSION_NAME)
                .apply {
                    // A blank token sends no Authorization header, even when authenticated is
                    // true.
                    if (authenticated && session.token.isNotBlank()) {
                        header("Authorization", "Bearer ${session.token}")
                    }
                }
                .build()

            // execute() blocks the thread, which is why the call runs under Dispatchers.IO, and
            // use closes the response.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A body that is not JSON is turned into an error response carrying the HTTP code
                val json = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    JSONObject().put("ok", false).put("error", "Respuesta inválida del servidor (${response.code}).")
                }
                // A 200 reply lacking "ok" still fails, since optBoolean defaults to false.
                if (!response.isSuccessful || !json.optBoolean("ok")) {
                    throw ApiException(response.code, json.optString("error", "Error del servidor."))
                }
                json
            }
        }
}
