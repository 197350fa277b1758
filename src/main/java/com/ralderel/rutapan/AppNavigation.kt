/*
 * Builds navigation item lists for the driver, warehouse and admin roles. Each item is marked
 * active by matching the caller's key, and its click opens the module's Activity through open.
 */
package com.ralderel.rutapan

import android.app.Activity
import android.content.Intent

internal object AppNavigation {
    private fun open(activity: Activity, target: Class<out Activity>) {
        // Tapping the item for the screen already shown does nothing.
        if (activity.javaClass == target) return
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a duplicate.
        activity.startActivity(Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Keys must match exactly, so an unknown key leaves no item marked active.
     */
    fun driver(activity: Activity, active: String): List<ModuleNavItem> = listOf(
        ModuleNavItem("Inicio", active == "panel", R.drawable.ic_nav_home) {
            open(activity, DriverActivity::class.java)
        },
        ModuleNavItem("Stock", active == "inventario", R.drawable.ic_nav_stock) {
            open(activity, DriverInventoryActivity::class.java)
        },
        ModuleNavItem("Clientes", active == "prospectos", R.drawable.ic_nav_clients) {
            open(activity, ProspectsActivity::class.java)
        },
        ModuleNavItem("Ruta", active == "ruta" || active == "visitas", R.drawable.ic_nav_route) {
            open(activity, ActiveRouteActivity::class.java)
        },
        ModuleNavItem("Ventas", active == "movimientos", R.drawable.ic_nav_sales) {
            open(activity, DailyMovementsActivity::class.java)
        },
    )

    fun warehouse(activity: Activity, active: String): List<ModuleNavItem> = listOf(
        ModuleNavItem("Almacén", active == "bodega") {
            open(activity, AdminWarehouseActivity::class.java)
        },
    )

    fun admin(activity: Activity, active: String): List<ModuleNavItem> = listOf(
        ModuleNavItem("Panel", active == "panel") { open(activity, AdminActivity::class.java) },
        ModuleNavItem("Rutas", active == "rutas") { open(activity, AdminRoutesActivity::class.java) },
        ModuleNavItem("Bodega", active == "bodega") { open(activity, AdminWarehouseActivity::class.java) },
        ModuleNavItem("Programar", active == "programar") { open(activity, ProgramRouteActivity::class.java) },
    )
}
