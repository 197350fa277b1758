/*
 * Classifies route state strings against today's local date, written as yyyy-MM-dd text. Dates are
 * compared as exact strings. A pending route is operational and startable only on its own date.
 * In-progress and closing-pending routes stay operational and protect the cached route whatever
 * the date. Finished and cancelled routes only serve as history sources.
 */
package com.ralderel.rutapan

import java.time.LocalDate

object RoutePolicy {
    private val operationalStates = setOf("pendiente", "en_proceso", "cierre_pendiente")
    private val reusableHistoryStates = setOf("finalizada", "cancelada")

    fun today(): String = LocalDate.now().toString()

    fun isSupportedState(state: String): Boolean {
        return state in operationalStates || state in reusableHistoryStates
    }

    fun isOperational(state: String, date: String, today: String = RoutePolicy.today()): Boolean {
        return when (state) {
            "cierre_pendiente", "en_proceso" -> true
            "pendiente" -> date == today
            else -> false
        }
    }

    fun canStart(state: String, date: String, today: String = RoutePolicy.today()): Boolean {
        return state == "pendiente" && date == today
    }

    fun protectsCachedRoute(state: String): Boolean {
        return state == "en_proceso" || state == "cierre_pendiente"
    }

    fun isReusableHistorySource(state: String): Boolean {
        return state in reusableHistoryStates
    }
}
