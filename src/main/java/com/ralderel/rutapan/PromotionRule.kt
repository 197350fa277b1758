/*
 * Holds one promotion tier; month and label stay empty when absent.
 */
package com.ralderel.rutapan

data class PromotionRule(
    val id: Int,
    val minimumQuantity: Int,
    val type: String,
    val value: Double,
    val month: String = "",
    val label: String = ""
)
