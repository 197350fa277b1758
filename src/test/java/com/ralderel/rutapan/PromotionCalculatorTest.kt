/*
 * Unit tests fix PromotionCalculator: apply picks one winning rule for a unit count and a base
 * amount, fromJson filters raw rule JSON into PromotionRule values, and describe builds a rule's
 * label. When nothing qualifies, apply still returns a result, with a null rule and a zero
 * discount.
 */
package com.ralderel.rutapan

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PromotionCalculatorTest {
    private val percent = PromotionCalculator.TYPE_PERCENT
    private val amount = PromotionCalculator.TYPE_AMOUNT

    @Test
    fun noUnitsOrNoBaseGiveNoPromotion() {
        val rules = listOf(PromotionRule(1, 1, percent, 10.0))
        // Both zero units and a negative base count as having nothing to discount.
        for (result in listOf(PromotionCalculator.apply(rules, 0, 100.0), PromotionCalculator.apply(rules, 5, -1.0))) {
            assertNull(result.rule)
            assertEquals(0.0, result.discountAmount, 0.0)
        }
    }

    @Test
    fun discountsArePercentOrPerUnitAmountCappedAtBase() {
        fun discount(rule: PromotionRule) = PromotionCalculator.apply(listOf(rule), 12, 250.0).discountAmount
        // With 12 units and a base of 250: 10% is 25, 150% caps at 250, 2.50 per unit is 12 × 2.5
        // = 30, and 50 per unit (600) caps at 250.
        assertEquals(25.0, discount(PromotionRule(1, 1, percent, 10.0)), 0.001)
        assertEquals(250.0, discount(PromotionRule(1, 1, percent, 150.0)), 0.001)
        assertEquals(30.0, discount(PromotionRule(1, 1, amount, 2.5)), 0.001)
        assertEquals(250.0, discount(PromotionRule(1, 1, amount, 50.0)), 0.001)
        // Rounded half up to cents: 1/3 of 1.00 is 0.33.
        assertEquals(0.33, PromotionCalculator.apply(listOf(PromotionRule(1, 1, percent, 100.0 / 3)), 1, 1.0).discountAmount, 0.0001)
    }

    @Test
    fun onlyQualifyingRulesCompeteAndTheBestWins() {
        // These fail on id 0, on a minimum of 0, and on a minimum of 13, which is above the 12
        // units.
        val notQualifying = listOf(
            PromotionRule(0, 1, percent, 50.0),
            PromotionRule(2, 0, percent, 50.0),
            PromotionRule(3, 13, percent, 50.0)
        )
        assertNull(PromotionCalculator.apply(notQualifying, 12, 100.0).rule)
        // Rule 5 (20% from 6 units) beats rule 4 (5% from 12), so a larger discount outranks a
        // higher minimum.
        val best = PromotionCalculator.apply(notQualifying + PromotionRule(4, 12, percent, 5.0) + PromotionRule(5, 6, percent, 20.0), 12, 100.0)
        assertEquals(5, best.rule!!.id)
        assertEquals(20.0, best.discountAmount, 0.001)
        // Equal discounts: higher minimum first, then higher id.
        val tied = listOf(PromotionRule(7, 6, percent, 10.0), PromotionRule(6, 10, amount, 1.0), PromotionRule(5, 10, percent, 10.0))
        // All three give 10 on a base of 100; rules 6 and 5 share minimum 10, so 6 wins whichever
        // order the list has.
        assertEquals(6, PromotionCalculator.apply(tied, 10, 100.0).rule!!.id)
        assertEquals(6, PromotionCalculator.apply(tied.reversed(), 10, 100.0).rule!!.id)
    }

    @Test
    fun fromJsonKeepsOnlyValidRules() {
        assertTrue(PromotionCalculator.fromJson(null).isEmpty())
        // A missing cantidad_minima becomes 1 and a 0 minimum is raised to 1, while non-objects,
        // id 0, the unknown type regalo and a zero value are dropped.
        val rules = PromotionCalculator.fromJson(
            JSONArray(
                """[
                {"id": 1, "cantidad_minima": 6, "tipo_descuento": "porcentaje", "valor_descuento": 10, "mes": "2024-05", "regla_texto": "Promo mayo"},
                {"id": 2, "tipo_descuento": "monto", "valor_descuento": 1.5},
                {"id": 3, "cantidad_minima": 0, "tipo_descuento": "monto", "valor_descuento": 1},
                "texto",
                {"id": 0, "tipo_descuento": "monto", "valor_descuento": 1},
                {"id": 4, "tipo_descuento": "regalo", "valor_descuento": 1},
                {"id": 5, "tipo_descuento": "monto", "valor_descuento": 0}
                ]"""
            )
        )
        assertEquals(
            listOf(
                PromotionRule(1, 6, percent, 10.0, "2024-05", "Promo mayo"),
                PromotionRule(2, 1, amount, 1.5),
                PromotionRule(3, 1, amount, 1.0)
            ),
            rules
        )
    }

    @Test
    fun describe() {
        // A label replaces the generated text; otherwise whole percentages drop their decimals and
        // per-piece amounts print with two decimals.
        assertEquals("Promo mayo", PromotionCalculator.describe(PromotionRule(1, 6, percent, 10.0, label = "Promo mayo")))
        assertEquals("Desde 6 piezas: 12.5% de descuento", PromotionCalculator.describe(PromotionRule(1, 6, percent, 12.5)))
        assertEquals("Desde 6 piezas: 10% de descuento", PromotionCalculator.describe(PromotionRule(1, 6, percent, 10.0)))
        assertEquals("Desde 12 piezas: $2.50 de descuento por pieza", PromotionCalculator.describe(PromotionRule(1, 12, amount, 2.5)))
    }
}
