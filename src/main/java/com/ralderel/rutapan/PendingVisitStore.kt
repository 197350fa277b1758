/*
 * Holds at most one pending visit as JSON text under one private preferences key; save overwrites
 * it, and load returns null when it is missing or unparseable.
 */
package com.ralderel.rutapan

import android.content.Context
import org.json.JSONObject

class PendingVisitStore(context: Context) {
    private val prefs = context.getSharedPreferences("rutapan_pending_visits", Context.MODE_PRIVATE)

    fun save(payload: JSONObject) {
        prefs.edit().putString("pending", payload.toString()).commit()
    }

    fun load(): JSONObject? =
        prefs.getString("pending", null)?.let {
            try {
                JSONObject(it)
            } catch (exception: Exception) {
                null
            }
        }

    fun clear(): Boolean =
        prefs.edit().remove("pending").commit()

    fun belongsTo(routeId: Int, stopId: Int): Boolean {
        val pending = load() ?: return false

        // optInt yields 0 for absent keys, so ids of 0 match a payload lacking them.
        return pending.optInt("ruta_id") == routeId &&
            pending.optInt("parada_id") == stopId
    }
}
