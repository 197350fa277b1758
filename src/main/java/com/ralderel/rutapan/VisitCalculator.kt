/*
 * Validates the product lines of a route visit and computes, from them, sold units, end
 * inventories for client and truck, and money values rounded to cents. Each input maps to one
 * VisitLineResult in order. The totals add up the rounded line values, apply the client credit
 * and, unless disabled, check the payment split. Any broken rule throws IllegalArgumentException
 * through require with a Spanish message. The object holds no state between calls.
 */
package com.ralderel.rutapan

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object VisitCalculator {
    const val MODE_NONE = "ninguno"
    const val MODE_SOLD_BOX_COVERS_CHANGE = "caja_vendida_cubre_cambio"
    const val MODE_DEDUCT_ACCOUNT = "deducir_cuenta"
    const val MODE_OPEN_BOX_FOR_REPLACEMENT = "abrir_caja_reponer"

    private val validModes = setOf(
        MODE_NONE,
        MODE_SOLD_BOX_COVERS_CHANGE,
        MODE_DEDUCT_ACCOUNT,
        MODE_OPEN_BOX_FOR_REPLACEMENT
    )

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds half-up
     * to 2.68 rather than suffering binary drift.
     */
    private fun money(value: Double): Double =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    fun calculate(
        inputs: List<VisitLineInput>,
        availableClientCredit: Double,
        requestedClientCredit: Double,
        cash: Double,
        transfer: Double,
        credit: Double,
        creditAllowed: Boolean,
        salesAddToClientInventory: Boolean = true,
        validatePayment: Boolean = true
    ): VisitTotals {
        // ids.add returns false for an id already seen, so the second occurrence of a product
        // fails the require.
        val ids = mutableSetOf<Int>()
        val lines = inputs.map { item ->
            require(item.productId > 0 && ids.add(item.productId)) { "Producto duplicado o inválido." }
            require(item.clientBefore >= 0 && item.retired >= 0 && item.replaced >= 0 && item.newSale >= 0) {
                "Las cantidades no pueden ser negativas."
            }
            require(item.unitPrice >= 0.0 && item.boxPrice >= 0.0) { "El precio no puede ser negativo." }
            require(item.retired <= item.clientBefore) { "No puedes retirar más producto del que tiene el cliente." }
            require(item.replaced <= item.retired) { "El reemplazo no puede superar el producto retirado." }

            // Without box sale, or with one unit per box, newSale counts as loose units and the
            // mode falls back to none, so later box fields are ignored.
            val boxesEnabled = item.allowsBoxSale && item.unitsPerBox > 1
            val unitsPerBox = if (boxesEnabled) item.unitsPerBox else 1
            val soldBoxes = if (boxesEnabled) item.soldBoxes.coerceAtLeast(0) else 0
            val looseSold = if (boxesEnabled) item.soldLooseUnits.coerceAtLeast(0) else item.newSale.coerceAtLeast(0)
            val boxChangeMode = if (boxesEnabled) item.boxChangeMode else MODE_NONE
            require(boxChangeMode in validModes) { "La forma de resolver el cambio con caja no es válida." }

            val physicalSoldUnits = soldBoxes * unitsPerBox + looseSold
            // Example: boxes of 6 at 30.00, unit 6.00, one box plus 2 loose is 8 physical units;
            // taking 2 of them for replacement leaves soldUnits at 6.
            val unitsFromSoldBox = if (boxChangeMode == MODE_SOLD_BOX_COVERS_CHANGE) item.replacedFromSoldBox.coerceAtLeast(0) else 0
            require(unitsFromSoldBox <= item.replaced) { "Las unidades tomadas de la caja deben formar parte del reemplazo." }
            require(unitsFromSoldBox <= physicalSoldUnits) { "No puedes tomar más unidades de las que contiene la venta." }
            require(unitsFromSoldBox == 0 || soldBoxes > 0) { "Registra al menos una caja para cubrir el cambio desde la caja vendida." }
            // Units taken from the sold box are counted once, as replacement, so they are not also
            // counted as sold leaving the truck.
            val soldUnits = physicalSoldUnits - unitsFromSoldBox
            val totalLeavingTruck = item.replaced + soldUnits
            require(totalLeavingTruck <= item.truckBefore) { "La camioneta no tiene producto suficiente para venta y reemplazo." }

            // Retired units that were not replaced are valued at the unit price and become a
            // deduction for the client.
            val deducted = item.retired - item.replaced
            val grossBeforePromotion = money(soldBoxes * item.boxPrice + looseSold * item.unitPrice)
            // With the example box, 30.00 / 6 is 5.00 a unit, so 2 units give a 10.00 box change
            // discount.
            val unitPriceInsideBox = if (unitsPerBox > 0) item.boxPrice / unitsPerBox else item.unitPrice
            // Solo el cambio entre productos es bonificado. Las unidades adicionales
            // que realmente salen de la caja siempre se cobran al precio normal.
            val boxChangeDiscount = money(unitsFromSoldBox * unitPriceInsideBox)
            // The promotion is judged on the units and value really charged, but its discount is
            // subtracted from the gross before the box discount on the next step.
            val commercialGrossBeforePromotion = money(max(0.0, grossBeforePromotion - boxChangeDiscount))
            val promotion = PromotionCalculator.apply(item.promotions, soldUnits, commercialGrossBeforePromotion)
            val promotionDiscount = promotion.discountAmount
            val gross = money(max(0.0, grossBeforePromotion - promotionDiscount))
            val retiredValue = money(item.retired * item.unitPrice)
            val replacedValue = money(item.replaced * item.unitPrice)
            val deduction = money(deducted * item.unitPrice)
            // Continuing the example with no promotion: gross 42.00, less 10.00 box discount, less
            // one deducted unit at 6.00, gives 26.00.
            val lineNetBeforeCredit = money(max(0.0, gross - boxChangeDiscount - deduction))
            // When salesAddToClientInventory is false, sold units leave the truck but are not
            // added to the client's stock.
            val clientAfter = item.clientBefore - item.retired + item.replaced +
                if (salesAddToClientInventory) soldUnits else 0
            val truckAfter = item.truckBefore - item.replaced - soldUnits
            require(clientAfter >= 0 && truckAfter >= 0) { "Los inventarios finales no pueden ser negativos." }

            VisitLineResult(
                item.productId,
                deducted,
                gross,
                grossBeforePromotion,
                promotionDiscount,
                retiredValue,
                replacedValue,
                deduction,
                boxChangeDiscount,
                promotion.rule?.id,
                promotion.rule?.minimumQuantity,
                promotion.rule?.type,
                promotion.rule?.value,
                lineNetBeforeCredit,
                soldUnits,
                physicalSoldUnits,
                clientAfter,
                truckAfter
            )
        }

        val grossSale = money(lines.sumOf { it.grossSale })
        val grossSaleBeforePromotion = money(lines.sumOf { it.grossSaleBeforePromotion })
        val promotionDiscount = money(lines.sumOf { it.promotionDiscount })
        val generalRetirementTotal = money(lines.sumOf { it.retiredValue })
        val replacementTotal = money(lines.sumOf { it.replacedValue })
        val creditTotal = money(lines.sumOf { it.deduction })
        val boxChangeDiscount = money(lines.sumOf { it.boxChangeDiscount })
        // Deductions and box change discounts together form the credit owed for retirements; only
        // the part not exceeding grossSale lowers this visit's subtotal.
        val retiredCreditTotal = money(creditTotal + boxChangeDiscount)
        val subtotalBeforeCredit = money(max(0.0, grossSale - retiredCreditTotal))
        // El saldo generado por merma/retiro no se aplica al cobro de esta visita.
        val pendingClientCreditGenerated = money(max(0.0, retiredCreditTotal - grossSale))
        // Credit used is the smallest of requested, available and subtotal, each negative clamped
        // to zero: requested 50, available 30, subtotal 26 gives 26.
        val clientCreditUsed = money(
            min(max(0.0, requestedClientCredit), min(max(0.0, availableClientCredit), subtotalBeforeCredit))
        )
        val toCollect = money(max(0.0, subtotalBeforeCredit - clientCreditUsed))
        val cashReceived = money(max(0.0, cash))
        val transferReceived = money(max(0.0, transfer))
        val creditGranted = money(max(0.0, credit))
        val paymentReceived = money(cashReceived + transferReceived)
        // balance is what cash and transfer leave unpaid; it is only used by the checks and is not
        // returned.
        val balance = money(max(0.0, toCollect - paymentReceived))

        // The 0.01 tolerances absorb cent rounding; the credit entered must match the unpaid
        // balance, and any balance needs creditAllowed.
        if (validatePayment) {
            require(paymentReceived <= toCollect + 0.01) { "Efectivo y transferencia superan el importe a cobrar." }
            require(abs(creditGranted - balance) <= 0.01) { "El crédito debe coincidir con el saldo pendiente: ${com.ralderel.rutapan.money(balance)}" }
            require(creditAllowed || balance <= 0.001) { "El cliente no tiene crédito autorizado." }
        }

        return VisitTotals(
            lines,
            grossSale,
            grossSaleBeforePromotion,
            promotionDiscount,
            generalRetirementTotal,
            replacementTotal,
            creditTotal,
            boxChangeDiscount,
            subtotalBeforeCredit,
            clientCreditUsed,
            toCollect,
            pendingClientCreditGenerated,
            cashReceived,
            transferReceived,
            creditGranted,
            paymentReceived
        )
    }
}
