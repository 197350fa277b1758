/*
 * Unit tests fix how ProductQuantityFormatter turns a product JSON or a ProductPackaging into
 * box-and-piece breakdowns and Spanish labels. packaging derives the ProductPackaging from the
 * JSON, and format and incompleteLabel accept either form. Negative totals clamp to zero
 * throughout.
 */
package com.ralderel.rutapan

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductQuantityFormatterTest {
    private fun product(boxSale: Boolean, unitsPerBox: Int) =
        JSONObject().put("permite_venta_caja", boxSale).put("unidades_por_caja", unitsPerBox)

    @Test
    fun packagingNeedsFlagAndMoreThanOneUnitPerBox() {
        assertEquals(ProductPackaging(true, 12), ProductQuantityFormatter.packaging(product(true, 12)))
        // A box flag without more than one unit per box, or a null product, falls back to plain
        // pieces: ProductPackaging(false, 1).
        assertEquals(ProductPackaging(false, 1), ProductQuantityFormatter.packaging(product(false, 12)))
        assertEquals(ProductPackaging(false, 1), ProductQuantityFormatter.packaging(product(true, 1)))
        assertEquals(ProductPackaging(false, 1), ProductQuantityFormatter.packaging(null))
    }

    @Test
    fun splitAndNormalize() {
        // 25 in boxes of 12 is 2 boxes and 1 loose piece; -3 becomes all zeros, and a box size of
        // 0 is treated as 1, so all 25 stay loose.
        assertEquals(ProductQuantityBreakdown(25, 2, 1, 12), ProductQuantityFormatter.split(25, 12))
        assertEquals(ProductQuantityBreakdown(0, 0, 0, 12), ProductQuantityFormatter.split(-3, 12))
        assertEquals(ProductQuantityBreakdown(25, 0, 25, 1), ProductQuantityFormatter.split(25, 0))
        // 1 box plus 14 loose at 12 per box totals 26, regrouped as 2 boxes and 2 loose; a
        // negative box count counts as zero.
        assertEquals(ProductQuantityBreakdown(26, 2, 2, 12), ProductQuantityFormatter.normalize(1, 14, 12))
        assertEquals(ProductQuantityBreakdown(5, 0, 5, 12), ProductQuantityFormatter.normalize(-1, 5, 12))
    }

    @Test
    fun formatLabels() {
        assertEquals("25 piezas", ProductQuantityFormatter.format(product(false, 12), 25))
        assertEquals("1 pieza", ProductQuantityFormatter.format(1, ProductPackaging(false, 1)))
        assertEquals("2 cajas", ProductQuantityFormatter.format(product(true, 12), 24))
        assertEquals("1 caja + 2 piezas", ProductQuantityFormatter.format(14, ProductPackaging(true, 12)))
        assertEquals("0 piezas", ProductQuantityFormatter.format(-4, ProductPackaging(true, 12)))
        assertEquals("1 pieza total", ProductQuantityFormatter.totalPiecesLabel(1))
        assertEquals("0 piezas totales", ProductQuantityFormatter.totalPiecesLabel(-2))
    }

    @Test
    fun incompleteBoxLabel() {
        // 14 in boxes of 12 leaves 2 of 12 in the last box; an exact multiple or a non-box product
        // gives null.
        assertEquals("Caja incompleta: 2 de 12 piezas", ProductQuantityFormatter.incompleteLabel(product(true, 12), 14))
        assertNull(ProductQuantityFormatter.incompleteLabel(product(true, 12), 24))
        assertNull(ProductQuantityFormatter.incompleteLabel(14, ProductPackaging(false, 1)))
    }

    @Test
    fun differenceLabel() {
        assertEquals("Faltan 2 piezas", ProductQuantityFormatter.differenceLabel(-2))
        assertEquals("Sobran 1 pieza", ProductQuantityFormatter.differenceLabel(1))
        assertEquals("Sin diferencia", ProductQuantityFormatter.differenceLabel(0))
    }
}
