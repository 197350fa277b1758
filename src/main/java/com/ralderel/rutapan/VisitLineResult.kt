/*
 * Immutable value holding one product line's computed visit figures; Kotlin generates equality,
 * hashing and copy from all eighteen constructor fields.
 */
package com.ralderel.rutapan

/**
 * The four promotion fields are nullable, so a line can carry no promotion details.
 */
data class VisitLineResult(val productId:Int,val unreplaced:Int,val grossSale:Double,val grossSaleBeforePromotion:Double,val promotionDiscount:Double,val retiredValue:Double,val replacedValue:Double,val deduction:Double,val boxChangeDiscount:Double,val promotionRuleId:Int?,val promotionMinimumQuantity:Int?,val promotionType:String?,val promotionValue:Double?,val commercialNet:Double,val soldUnits:Int,val physicalSoldUnits:Int,val clientAfter:Int,val truckAfter:Int)
