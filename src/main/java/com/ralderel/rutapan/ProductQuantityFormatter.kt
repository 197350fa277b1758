/*
 * Turns product JSON and unit counts into Spanish quantity labels. packaging reads the box
 * settings from the JSON, split and normalize convert between total units and boxes plus loose
 * pieces, and the format and label methods build text from those breakdowns. Most methods clamp
 * negative counts to zero and box sizes to at least 1.
 */
package com.ralderel.rutapan

import org.json.JSONObject

object ProductQuantityFormatter {
    fun packaging(product: JSONObject?): ProductPackaging {
        if (product == null) return ProductPackaging(false, 1)

        val unitsPerBox = product.optInt("unidades_por_caja", 0)
        // Box sales need both the flag and more than one unit per box; otherwise packaging falls
        // back to single units.
        val enabled = product.optBoolean("permite_venta_caja", false) && unitsPerBox > 1

        return if (enabled) {
            ProductPackaging(true, unitsPerBox)
        } else {
            ProductPackaging(false, 1)
        }
    }

    fun split(totalUnits: Int, unitsPerBox: Int): ProductQuantityBreakdown {
        val normalizedTotal = totalUnits.coerceAtLeast(0)
        val normalizedUnitsPerBox = unitsPerBox.coerceAtLeast(1)

        // A box size of 1 means no boxing, so everything is reported as loose pieces with zero
        // boxes.
        if (normalizedUnitsPerBox <= 1) {
            return ProductQuantityBreakdown(
                totalUnits = normalizedTotal,
                boxes = 0,
                loosePieces = normalizedTotal,
                unitsPerBox = 1
            )
        }

        // Example: 25 units at 12 per box gives 2 boxes and 1 loose piece.
        return ProductQuantityBreakdown(
            totalUnits = normalizedTotal,
            boxes = normalizedTotal / normalizedUnitsPerBox,
            loosePieces = normalizedTotal % normalizedUnitsPerBox,
            unitsPerBox = normalizedUnitsPerBox
        )
    }

    fun normalize(
        boxes: Int,
        loosePieces: Int,
        unitsPerBox: Int
    ): ProductQuantityBreakdown {
        val normalizedUnitsPerBox = unitsPerBox.coerceAtLeast(1)
        // The parts are recombined before splitting, so excess loose pieces roll into boxes: 1 box
        // plus 15 pieces at 12 per box becomes 2 boxes plus 3 pieces.
        val totalUnits = boxes.coerceAtLeast(0) * normalizedUnitsPerBox +
            loosePieces.coerceAtLeast(0)

        return split(totalUnits, normalizedUnitsPerBox)
    }

    fun format(product: JSONObject?, totalUnits: Int): String {
        return format(
            totalUnits = totalUnits,
            packaging = packaging(product)
        )
    }

    fun format(totalUnits: Int, packaging: ProductPackaging): String {
        val normalizedTotal = totalUnits.coerceAtLeast(0)

        if (!packaging.enabled) return pieces(normalizedTotal)

        val breakdown = split(normalizedTotal, packaging.unitsPerBox)

        // Example: 25 units at 12 per box gives "2 cajas + 1 pieza".
        return formatBoxesAndLoose(breakdown.boxes, breakdown.loosePieces)
    }

    fun formatBoxesAndLoose(boxes: Int, loosePieces: Int): String {
        val normalizedBoxes = boxes.coerceAtLeast(0)
        val normalizedLoose = loosePieces.coerceAtLeast(0)
        val parts = mutableListOf<String>()

        if (normalizedBoxes > 0) {
            val label = if (normalizedBoxes == 1) "caja" else "cajas"
            parts += "$normalizedBoxes $label"
        }

        if (normalizedLoose > 0) {
            parts += pieces(normalizedLoose)
        }

        // With nothing to show, the text falls back to "0 piezas".
        return parts.ifEmpty { listOf(pieces(0)) }.joinToString(" + ")
    }

    fun totalPiecesLabel(totalUnits: Int): String {
        val normalizedTotal = totalUnits.coerceAtLeast(0)
        val suffix = if (normalizedTotal == 1) "pieza total" else "piezas totales"

        return "$normalizedTotal $suffix"
    }

    fun incompleteLabel(product: JSONObject?, totalUnits: Int): String? {
        return incompleteLabel(
            totalUnits = totalUnits,
            packaging = packaging(product)
        )
    }

    fun incompleteLabel(totalUnits: Int, packaging: ProductPackaging): String? {
        if (!packaging.enabled) return null

        val breakdown = split(totalUnits, packaging.unitsPerBox)

        // Example: 24 units at 12 per box gives no label, while 25 gives "Caja incompleta: 1 de 12
        // piezas".
        if (!breakdown.hasIncompleteBox) return null

        return "Caja incompleta: ${breakdown.loosePieces} de ${breakdown.unitsPerBox} piezas"
    }

    fun differenceLabel(differenceUnits: Int): String {
        return when {
            // A negative difference means a shortfall, shown as its absolute value; for example,
            // -3 becomes "Faltan 3 piezas".
            differenceUnits < 0 -> "Faltan ${pieces(-differenceUnits)}"
            differenceUnits > 0 -> "Sobran ${pieces(differenceUnits)}"
            else -> "Sin diferencia"
        }
    }

    private fun pieces(value: Int): String {
        val label = if (value == 1) "pieza" else "piezas"
        return "$value $label"
    }
}
