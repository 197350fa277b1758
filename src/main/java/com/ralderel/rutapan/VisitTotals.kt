/*
 * Immutable value pairing a visit's line results with aggregate amounts, which are stored as given
 * rather than summed from the lines.
 */
package com.ralderel.rutapan

data class VisitTotals(val lines:List<VisitLineResult>,val grossSale:Double,val grossSaleBeforePromotion:Double,val promotionDiscount:Double,val retiredValue:Double,val replacedValue:Double,val deduction:Double,val boxChangeDiscount:Double,val commercialNet:Double,val priorCreditApplied:Double,val chargeAmount:Double,val generatedClientCredit:Double,val cash:Double,val transfer:Double,val credit:Double,val totalReceived:Double)
