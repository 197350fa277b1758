/*
 * Holds one navigation entry's label, active flag, icon resource and click action.
 */
package com.ralderel.rutapan

data class ModuleNavItem(
    val label: String,
    val active: Boolean = false,
    val iconRes: Int = 0,
    val onClick: () -> Unit
)
