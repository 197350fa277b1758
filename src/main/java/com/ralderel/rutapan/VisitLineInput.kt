/*
 * Holds one product line of a visit as entered, read by VisitCalculator.calculate; the defaults
 * describe a plain line with no boxes, change mode or promotions.
 */
package com.ralderel.rutapan

data class VisitLineInput(
    val productId: Int,
    val clientBefore: Int,
    val retired: Int,
    val replaced: Int,
    val newSale: Int,
    val unitPrice: Double,
    val truckBefore: Int,
    val allowsBoxSale: Boolean = false,
    val unitsPerBox: Int = 1,
    val boxPrice: Double = unitPrice,
    val soldBoxes: Int = 0,
    val soldLooseUnits: Int = newSale,
    val boxChangeMode: String = VisitCalculator.MODE_NONE,
    val replacedFromSoldBox: Int = 0,
    val promotions: List<PromotionRule> = emptyList()
)
