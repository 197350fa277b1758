/*
 * Pure rules for purging offline data, sending to the warehouse and computing leftover truck
 * stock.
 */
package com.ralderel.rutapan

object OfflineLifecyclePolicy {
    fun shouldPurge(routePresent: Boolean, warehouseClosurePending: Boolean, pendingOperations: Int): Boolean =
        !routePresent && !warehouseClosurePending && pendingOperations == 0

    fun canSendToWarehouse(pendingStops: Int): Boolean = pendingStops == 0

    /**
     * Example: 10 current, 3 replaced and 9 sold gives -2, which is clamped to 0.
     */
    fun remainingTruckInventory(current: Int, replaced: Int, sold: Int): Int =
        (current - replaced - sold).coerceAtLeast(0)
}
