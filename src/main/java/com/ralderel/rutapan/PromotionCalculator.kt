/*
 * Chooses the single promotion rule that gives a sale its largest discount, and turns JSON rule
 * arrays and rules into data and display text. fromJson drops malformed entries. apply then checks
 * each remaining rule against the unit count and prices its discount on the two-decimal base,
 * returning the winner, units, base and discount. Amounts pass through money, so comparisons use
 * cents rounded half-up.
 */
package com.ralderel.rutapan

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object PromotionCalculator {
    const val TYPE_PERCENT = "porcentaje"
    const val TYPE_AMOUNT = "monto"

    fun apply(rules: List<PromotionRule>, soldUnits: Int, baseCommercialAmount: Double): PromotionApplication {
        val units = max(0, soldUnits)
        val base = money(max(0.0, baseCommercialAmount))
        // Negative inputs are clamped to zero first, so zero units or a zero base yields no rule
        // and no discount.
        if (units <= 0 || base <= 0.0) return PromotionApplication(null, units, base, 0.0)

        var selected: PromotionRule? = null
        var selectedDiscount = 0.0
        rules.asSequence()
            .filter { it.id > 0 && it.minimumQuantity > 0 && units >= it.minimumQuantity }
            .forEach { rule ->
                val rawDiscount = when (rule.type) {
                    // Percent is clamped to 0–100 of the base, and amount is paid per unit. For
                    // example, 2.50 × 12 units = 30.00 beats a 10% rule's 25.00 on a 250.00 base.
                    TYPE_PERCENT -> min(100.0, max(0.0, rule.value)) * base / 100.0
                    TYPE_AMOUNT -> max(0.0, rule.value) * units
                    else -> 0.0
                }
                // Capping at the base keeps the discount no larger than the sale. For example,
                // 30.00 per piece × 12 on a 250.00 base gives 250.00.
                val discount = money(min(base, rawDiscount))
                // On an equal discount, prefer the higher minimum quantity, then the higher id.
                if (discount > selectedDiscount + 0.001 || (abs(discount - selectedDiscount) <= 0.001 && (selected == null || rule.minimumQuantity > selected!!.minimumQuantity || (rule.minimumQuantity == selected!!.minimumQuantity && rule.id > selected!!.id)))) {
                    selected = rule
                    selectedDiscount = discount
                }
            }
        return PromotionApplication(selected, units, base, selectedDiscount)
    }

    fun fromJson(array: JSONArray?): List<PromotionRule> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val id = obj.optInt("id")
            val minimumQuantity = obj.optInt("cantidad_minima", 1).coerceAtLeast(1)
            val type = obj.optString("tipo_descuento")
            val value = obj.optDouble("valor_descuento", 0.0)
            // Entries without a positive id, with an unknown type or with a non-positive value are
            // skipped. A missing minimum becomes 1.
            if (id <= 0 || type !in setOf(TYPE_PERCENT, TYPE_AMOUNT) || value <= 0.0) return@mapNotNull null
            PromotionRule(
                id = id,
                minimumQuantity = minimumQuantity,
                type = type,
                value = value,
                month = obj.optString("mes"),
                label = obj.optString("regla_texto")
            )
        }
    }

    fun describe(rule: PromotionRule): String {
        if (rule.label.isNotBlank()) return rule.label
        return if (rule.type == TYPE_PERCENT) {
            "Desde ${rule.minimumQuantity} piezas: ${trim(rule.value)}% de descuento"
        } else {
            "Desde ${rule.minimumQuantity} piezas: $${String.format(Locale.US, "%.2f", rule.value)} de descuento por pieza"
        }
    }

    /**
     * Drops trailing zeros and a bare point: 12.50 → "12.5", 10.00 → "10".
     */
    private fun trim(value: Double): String = String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

    private fun money(value: Double): Double {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()
    }
}
