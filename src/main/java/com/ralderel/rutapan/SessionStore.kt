/*
 * Keeps the signed-in session in the rutapan_session preference file: token, role, user name and
 * id, business name, active route and GPS pulse interval. Missing strings read as empty and
 * missing ints as 0, except the pulse, which defaults to 60. Setters write asynchronously through
 * apply, and clear wipes every stored key at once.
 */
package com.ralderel.rutapan

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("rutapan_session", Context.MODE_PRIVATE)

    /**
     * The server URL is not kept in prefs, so clear() leaves it unchanged; -Drutapan.server.url overrides it.
     */
    val serverUrl: String
        get() = System.getProperty("rutapan.server.url") ?: "https://route-server.example"

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value).apply()
    var role: String
        get() = prefs.getString("role", "") ?: ""
        set(value) = prefs.edit().putString("role", value).apply()
    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(value) = prefs.edit().putString("user_name", value).apply()
    var userId: Int
        get() = prefs.getInt("user_id", 0)
        set(value) = prefs.edit().putInt("user_id", value).apply()
    /**
     * Trimmed on write, so "  Panadería  " is stored as "Panadería".
     */
    var businessName: String
        get() = prefs.getString("business_name", "") ?: ""
        set(value) = prefs.edit().putString("business_name", value.trim()).apply()
    var activeRouteId: Int
        get() = prefs.getInt("active_route_id", 0)
        set(value) = prefs.edit().putInt("active_route_id", value).apply()
    /**
     * Clamped to 30–900 seconds on both read and write, so 10 reads back as 30 and 1200 as 900.
     */
    var gpsPulseSeconds: Int
        get() = prefs.getInt("gps_pulse_seconds", 60).coerceIn(30, 900)
        set(value) = prefs.edit().putInt("gps_pulse_seconds", value.coerceIn(30, 900)).apply()
    fun clear() = prefs.edit().clear().apply()
}
