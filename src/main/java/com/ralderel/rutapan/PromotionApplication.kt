/*
 * Outcome of applying an optional promotion rule to sold units and amounts.
 */
package com.ralderel.rutapan

data class PromotionApplication(
    val rule: PromotionRule?,
    val soldUnits: Int,
    val baseCommercialAmount: Double,
    val discountAmount: Double
)
