/*
 * Unit tests for VisitCalculator.calculate, which turns a visit's product lines plus credit and
 * payment figures into per-line results and totals, or throws IllegalArgumentException with a
 * Spanish message. calc gives every non-line argument a neutral default, so each test sets only
 * what it checks. validate decides whether payment rules throw or only shape the computed figures.
 * boxLine is the shared box-sale case that most later tests trace.
 */
package com.ralderel.rutapan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class VisitCalculatorTest {
    private fun calc(
        vararg lines: VisitLineInput,
        available: Double = 0.0,
        requested: Double = 0.0,
        cash: Double = 0.0,
        transfer: Double = 0.0,
        credit: Double = 0.0,
        creditAllowed: Boolean = false,
        salesAdd: Boolean = true,
        validate: Boolean = false
    ) = VisitCalculator.calculate(lines.toList(), available, requested, cash, transfer, credit, creditAllowed, salesAdd, validate)

    private fun assertRejects(message: String, vararg lines: VisitLineInput) {
        // Messages are compared exactly, so rewording one breaks its test.
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { calc(*lines) }.message)
    }

    // 12-unit box at 120.00 (10.00 inside the box), 2 boxes + 3 loose sold (newSale is ignored), 4 retired and replaced.
    private fun boxLine(mode: String, fromBox: Int = 4, truck: Int = 27, promotions: List<PromotionRule> = emptyList()) =
        VisitLineInput(
            productId = 1, clientBefore = 4, retired = 4, replaced = 4, newSale = 9, unitPrice = 11.0, truckBefore = truck,
            allowsBoxSale = true, unitsPerBox = 12, boxPrice = 120.0, soldBoxes = 2, soldLooseUnits = 3, boxChangeMode = mode,
            replacedFromSoldBox = fromBox, promotions = promotions
        )

    @Test
    fun lineChecksRejectInvalidLines() {
        // 5 at the client, 2 retired, 1 replaced, 1 sold; each variant breaks one rule, and
        // passing the same line twice counts as a duplicate.
        val ok = VisitLineInput(1, clientBefore = 5, retired = 2, replaced = 1, newSale = 1, unitPrice = 10.0, truckBefore = 10)
        assertRejects("Producto duplicado o inválido.", ok, ok)
        assertRejects("Producto duplicado o inválido.", ok.copy(productId = 0))
        assertRejects("Las cantidades no pueden ser negativas.", ok.copy(newSale = -1))
        assertRejects("El precio no puede ser negativo.", ok.copy(unitPrice = -1.0))
        // 6 retired exceeds the 5 held and 3 replaced exceeds the 2 retired; a truck of 1 cannot
        // cover 1 sold plus 1 replaced.
        assertRejects("No puedes retirar más producto del que tiene el cliente.", ok.copy(retired = 6))
        assertRejects("El reemplazo no puede superar el producto retirado.", ok.copy(replaced = 3))
        assertRejects("La camioneta no tiene producto suficiente para venta y reemplazo.", ok.copy(truckBefore = 1))
        assertRejects("La forma de resolver el cambio con caja no es válida.", boxLine("otro"))
    }

    @Test
    fun plainSaleDeductsUnreplacedUnitsAndSumsLines() {
        val totals = calc(
            VisitLineInput(1, clientBefore = 10, retired = 4, replaced = 1, newSale = 5, unitPrice = 10.0, truckBefore = 20),
            VisitLineInput(2, clientBefore = 0, retired = 0, replaced = 0, newSale = 1, unitPrice = 2.675, truckBefore = 1)
        )
        val line = totals.lines[0]
        // 4 retired and 1 replaced leave 3 unreplaced worth 30; 5 sold at 10 is 50, so net is 50 -
        // 30 = 20, the client ends with 10 - 4 + 1 + 5 = 12 and the truck with 20 - 5 - 1 = 14.
        assertEquals(3, line.unreplaced)
        assertEquals(30.0, line.deduction, 0.001)
        assertEquals(40.0, line.retiredValue, 0.001)
        assertEquals(10.0, line.replacedValue, 0.001)
        assertEquals(20.0, line.commercialNet, 0.001)
        assertEquals(12, line.clientAfter)
        assertEquals(14, line.truckAfter)
        // Half-up from the decimal form: 2.675 gives 2.68.
        assertEquals(2.68, totals.lines[1].grossSale, 0.0001)
        // 50 + 2.68 = 52.68 gross, less the 30 deduction, is 22.68, all charged because no credit
        // is used.
        assertEquals(52.68, totals.grossSale, 0.001)
        assertEquals(30.0, totals.deduction, 0.001)
        assertEquals(22.68, totals.commercialNet, 0.001)
        assertEquals(22.68, totals.chargeAmount, 0.001)
        // Clients whose sales do not add to their inventory only keep the exchange.
        val noAdd = calc(VisitLineInput(1, 10, 4, 1, 5, 10.0, 20), salesAdd = false)
        // Without sales added the client holds 10 - 4 + 1 = 7.
        assertEquals(7, noAdd.lines[0].clientAfter)
    }

    @Test
    fun boxFieldsAreIgnoredUnlessBoxSaleWithMoreThanOneUnit() {
        // With one unit per box the box counts and the invalid mode are ignored, so newSale bills
        // 3 × 10 = 30.
        val line = VisitLineInput(
            1, clientBefore = 0, retired = 0, replaced = 0, newSale = 3, unitPrice = 10.0, truckBefore = 3,
            allowsBoxSale = true, unitsPerBox = 1, boxPrice = 50.0, soldBoxes = 2, soldLooseUnits = 7, boxChangeMode = "otro"
        )
        val result = calc(line).lines[0]
        assertEquals(3, result.physicalSoldUnits)
        assertEquals(30.0, result.grossSale, 0.001)
    }

    @Test
    fun soldBoxCoversChange() {
        val totals = calc(boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE))
        val line = totals.lines[0]
        // 2 × 12 + 3 = 27 units priced 2 × 120 + 3 × 11 = 273; the 4 box units double as the
        // replacement, so 23 are billed and 4 × 10 = 40 comes off, leaving 233.
        assertEquals(27, line.physicalSoldUnits)
        assertEquals(23, line.soldUnits)
        assertEquals(273.0, line.grossSale, 0.001)
        assertEquals(40.0, line.boxChangeDiscount, 0.001)
        assertEquals(233.0, line.commercialNet, 0.001)
        // The 4 box units are part of the replacement, so a truck of 27 is enough.
        assertEquals(0, line.truckAfter)
        // The client gets 4 - 4 + 4 + 23 = 27, because the replaced units taken from the box are
        // counted once.
        assertEquals(27, line.clientAfter)
        assertEquals(40.0, totals.boxChangeDiscount, 0.001)
        assertEquals(233.0, totals.commercialNet, 0.001)
        // A truck of 26 is one short of the 27 units leaving it.
        assertRejects("La camioneta no tiene producto suficiente para venta y reemplazo.", boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE, truck = 26))
        // 5 units from the box exceed the 4 replaced.
        assertRejects("Las unidades tomadas de la caja deben formar parte del reemplazo.", boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE, fromBox = 5))
        val noBox = boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE, fromBox = 2).copy(soldBoxes = 0, soldLooseUnits = 1)
        // With no box and 1 loose unit, 2 units cannot come from the sale; with 5 loose there are
        // enough units but still no box.
        assertRejects("No puedes tomar más unidades de las que contiene la venta.", noBox)
        assertRejects("Registra al menos una caja para cubrir el cambio desde la caja vendida.", noBox.copy(soldLooseUnits = 5))
    }

    @Test
    fun otherBoxModesIgnoreUnitsFromSoldBox() {
        for (mode in listOf(VisitCalculator.MODE_OPEN_BOX_FOR_REPLACEMENT, VisitCalculator.MODE_DEDUCT_ACCOUNT)) {
            // These modes bill all 27 units for 273 with no discount, and the 4 replacements come
            // from the truck, so 27 + 4 = 31 empties it.
            val line = calc(boxLine(mode, truck = 31)).lines[0]
            assertEquals(27, line.soldUnits)
            assertEquals(0.0, line.boxChangeDiscount, 0.001)
            assertEquals(273.0, line.commercialNet, 0.001)
            assertEquals(0, line.truckAfter)
        }
    }

    @Test
    fun promotionUsesBilledUnitsAndBaseAfterBoxChange() {
        val promotions = listOf(
            PromotionRule(1, 20, PromotionCalculator.TYPE_PERCENT, 10.0),
            PromotionRule(2, 25, PromotionCalculator.TYPE_PERCENT, 50.0)
        )
        val totals = calc(boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE, promotions = promotions))
        val line = totals.lines[0]
        // 23 billed units reach rule 1 only; 10% of 273 - 40 = 233.
        assertEquals(1, line.promotionRuleId)
        assertEquals(20, line.promotionMinimumQuantity)
        assertEquals(PromotionCalculator.TYPE_PERCENT, line.promotionType)
        assertEquals(10.0, line.promotionValue!!, 0.001)
        assertEquals(23.3, line.promotionDiscount, 0.001)
        // The promotion comes off gross first, 273 - 23.3 = 249.7, then the box change: 249.7 - 40
        // = 209.7.
        assertEquals(273.0, line.grossSaleBeforePromotion, 0.001)
        assertEquals(249.7, line.grossSale, 0.001)
        assertEquals(209.7, line.commercialNet, 0.001)
        assertEquals(23.3, totals.promotionDiscount, 0.001)
        assertEquals(273.0, totals.grossSaleBeforePromotion, 0.001)
        // Without rules the promotion fields stay empty.
        assertNull(calc(boxLine(VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE)).lines[0].promotionRuleId)
    }

    @Test
    fun clientCredit() {
        // Deductions above the sale become pending credit instead of a negative total.
        val generated = calc(VisitLineInput(1, clientBefore = 5, retired = 5, replaced = 0, newSale = 1, unitPrice = 10.0, truckBefore = 1))
        // 5 retired and none replaced deducts 50 against a 10 sale; the 40 excess becomes credit
        // and net stays at 0.
        assertEquals(0.0, generated.commercialNet, 0.001)
        assertEquals(40.0, generated.generatedClientCredit, 0.001)
        assertEquals(0.0, generated.chargeAmount, 0.001)
        // Credit used is the least of requested, available and subtotal (50.00); negative counts as zero.
        val sale = VisitLineInput(1, clientBefore = 0, retired = 0, replaced = 0, newSale = 5, unitPrice = 10.0, truckBefore = 5)
        assertEquals(20.0, calc(sale, available = 20.0, requested = 30.0).priorCreditApplied, 0.001)
        assertEquals(10.0, calc(sale, available = 20.0, requested = 10.0).priorCreditApplied, 0.001)
        val all = calc(sale, available = 100.0, requested = 100.0)
        assertEquals(50.0, all.priorCreditApplied, 0.001)
        assertEquals(0.0, all.chargeAmount, 0.001)
        // A negative request or a negative available balance applies nothing, so the full 50 is
        // charged.
        val negative = calc(sale, available = 20.0, requested = -5.0)
        assertEquals(0.0, negative.priorCreditApplied, 0.001)
        assertEquals(50.0, negative.chargeAmount, 0.001)
        assertEquals(0.0, calc(sale, available = -5.0, requested = 10.0).priorCreditApplied, 0.001)
    }

    @Test
    fun paymentChecks() {
        val sale = VisitLineInput(1, clientBefore = 0, retired = 0, replaced = 0, newSale = 5, unitPrice = 10.0, truckBefore = 5)
        // Cash 30 plus transfer 20 exactly matches the 50 due.
        val paid = calc(sale, cash = 30.0, transfer = 20.0, validate = true)
        assertEquals(50.0, paid.totalReceived, 0.001)
        fun rejects(message: String, cash: Double, credit: Double, creditAllowed: Boolean) = assertEquals(
            message,
            assertThrows(IllegalArgumentException::class.java) {
                calc(sale, cash = cash, transfer = 20.0, credit = credit, creditAllowed = creditAllowed, validate = true)
            }.message
        )
        // 31 + 20 exceeds 50; with cash 10 and transfer 20, the remaining 20 must be taken as
        // credit in full, and only when creditAllowed is set.
        rejects("Efectivo y transferencia superan el importe a cobrar.", 31.0, 0.0, true)
        rejects("El crédito debe coincidir con el saldo pendiente: $20.00", 10.0, 10.0, true)
        rejects("El cliente no tiene crédito autorizado.", 10.0, 20.0, false)
        assertEquals(20.0, calc(sale, cash = 10.0, transfer = 20.0, credit = 20.0, creditAllowed = true, validate = true).credit, 0.001)
        // Without validation the same figures are computed for display; negative cash counts as zero.
        val shown = calc(sale, cash = -5.0, transfer = 80.0)
        assertEquals(0.0, shown.cash, 0.001)
        // Transfer 80 is kept although it exceeds the 50 due, since nothing throws without
        // validate.
        assertEquals(80.0, shown.totalReceived, 0.001)
    }
}
