/*
 * Reads JSON arrays as object lists, skipping non-object entries, and formats money with grouping
 * and two decimals.
 */
package com.ralderel.rutapan

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONObject.array(name: String): List<JSONObject> = optJSONArray(name)?.objects().orEmpty()

fun money(value: Double): String = "$${"%,.2f".format(value)}"
