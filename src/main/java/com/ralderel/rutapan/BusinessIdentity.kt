/*
 * Finds a business name somewhere in an arbitrary JSON object and caches it in the session. absorb
 * stores any non-blank name that findName returns, and otherwise returns the name already stored.
 * The recursive search first checks keys that look like business fields, then descends into nested
 * objects and the first array items, returning the first match.
 */
package com.ralderel.rutapan

import org.json.JSONArray
import org.json.JSONObject

object BusinessIdentity {
    private val businessTokens = listOf("empresa", "sucursal", "panader", "negocio")

    fun absorb(source: JSONObject?, session: SessionStore): String {
        val found = findName(source)
        if (found.isNotBlank()) session.businessName = found
        // A blank result never overwrites the stored name, so a response without one keeps the
        // earlier value.
        return found.ifBlank { session.businessName }
    }

    fun findName(source: JSONObject?): String {
        if (source == null) return ""
        return findInObject(source, depth = 0).orEmpty().trim()
    }

    private fun findInObject(obj: JSONObject, depth: Int): String? {
        // The root is depth 0, so objects nested more than four levels below it are never
        // searched.
        if (depth > 4) return null
        val keys = obj.keys().asSequence().toList()

        // First pass: keys whose name looks like a business field.
        keys.forEach { key ->
            val normalized = key.lowercase()
            // Matching is a case-insensitive substring test, so "SucursalId" lowercases to
            // "sucursalid" and qualifies. Values that are not strings or objects are skipped.
            if (businessTokens.any { normalized.contains(it) }) {
                val value = obj.opt(key)
                when (value) {
                    is String -> value.trim().takeIf { it.isNotBlank() }?.let { return it }
                    is JSONObject -> {
                        // Field priority is nombre, then name, then razon_social. optString yields
                        // an empty string for a missing key, so the next candidate is tried.
                        val nested = value.optString("nombre").trim()
                            .ifBlank { value.optString("name").trim() }
                            .ifBlank { value.optString("razon_social").trim() }
                        if (nested.isNotBlank()) return nested
                        findInObject(value, depth + 1)?.let { return it }
                    }
                }
            }
        }

        // Second pass: descend into any nested object or the first items of arrays.
        keys.forEach { key ->
            when (val value = obj.opt(key)) {
                is JSONObject -> findInObject(value, depth + 1)?.let { return it }
                is JSONArray -> {
                    // At most eight array entries are checked, and entries that are not objects
                    // are skipped.
                    for (index in 0 until value.length().coerceAtMost(8)) {
                        value.optJSONObject(index)?.let { item ->
                            findInObject(item, depth + 1)?.let { return it }
                        }
                    }
                }
            }
        }

        // When nothing matches, null is returned, and findName turns it into an empty string.
        return null
    }
}
