/*
 * Pins the pure rules of RoutePolicy and OfflineLifecyclePolicy with fixed inputs. These cover
 * which route states exist, and which may be reused as history, protect a cached route, count as
 * operational or be started on a given day. They also cover the purge, warehouse and truck
 * inventory arithmetic. Passing today explicitly keeps every date check independent of the real
 * clock, except the one call that relies on the default.
 */
package com.ralderel.rutapan

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    /**
     * Only the fact that the two values are one day apart matters; neither is compared with the
     * real date.
     */
    private val today = "2024-05-10"
    private val other = "2024-05-09"

    @Test
    fun routeStates() {
        for (state in listOf("pendiente", "en_proceso", "cierre_pendiente", "finalizada", "cancelada")) {
            assertTrue(state, RoutePolicy.isSupportedState(state))
        }
        assertFalse(RoutePolicy.isSupportedState("borrador"))
        assertTrue(RoutePolicy.isReusableHistorySource("finalizada"))
        assertTrue(RoutePolicy.isReusableHistorySource("cancelada"))
        assertFalse(RoutePolicy.isReusableHistorySource("en_proceso"))
        assertTrue(RoutePolicy.protectsCachedRoute("en_proceso"))
        assertTrue(RoutePolicy.protectsCachedRoute("cierre_pendiente"))
        assertFalse(RoutePolicy.protectsCachedRoute("pendiente"))
    }

    @Test
    fun pendingRoutesCountOnlyOnTheirDate() {
        // A pending route is operational only on its own date. Routes already under way or
        // awaiting close stay operational on any day, and a finished one never is.
        assertTrue(RoutePolicy.isOperational("pendiente", today, today))
        assertFalse(RoutePolicy.isOperational("pendiente", other, today))
        assertTrue(RoutePolicy.isOperational("en_proceso", other, today))
        assertTrue(RoutePolicy.isOperational("cierre_pendiente", other, today))
        assertFalse(RoutePolicy.isOperational("finalizada", today, today))
        assertTrue(RoutePolicy.isOperational("pendiente", LocalDate.now().toString()))
        // Starting needs both the pending state and the route's own date.
        assertTrue(RoutePolicy.canStart("pendiente", today, today))
        assertFalse(RoutePolicy.canStart("pendiente", other, today))
        assertFalse(RoutePolicy.canStart("en_proceso", today, today))
    }

    @Test
    fun offlineLifecycle() {
        // Purging happens only when all three inputs are false or zero; any one of them set keeps
        // the data.
        assertTrue(OfflineLifecyclePolicy.shouldPurge(false, false, 0))
        assertFalse(OfflineLifecyclePolicy.shouldPurge(true, false, 0))
        assertFalse(OfflineLifecyclePolicy.shouldPurge(false, true, 0))
        assertFalse(OfflineLifecyclePolicy.shouldPurge(false, false, 1))
        assertTrue(OfflineLifecyclePolicy.canSendToWarehouse(0))
        assertFalse(OfflineLifecyclePolicy.canSendToWarehouse(2))
        // 10 - 4 - 3 = 3 is left, while 10 - 4 - 8 would be -2 and is floored at 0.
        assertEquals(3, OfflineLifecyclePolicy.remainingTruckInventory(10, 4, 3))
        assertEquals(0, OfflineLifecyclePolicy.remainingTruckInventory(10, 4, 8))
    }
}
