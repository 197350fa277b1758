/*
 * Stores the product scan format in its own preference file. Reads and writes both pass through
 * normalize, so the stored value is one of the three constants, and an unset value reads as BOTH.
 * label turns the stored or given value into Spanish display text.
 */
package com.ralderel.rutapan

import android.content.Context
import java.util.Locale

class ScannerPreferences(context: Context) {
    companion object {
        const val PRODUCT_SCAN_BARCODE = "BARCODE"
        const val PRODUCT_SCAN_QR = "QR"
        const val PRODUCT_SCAN_BOTH = "BOTH"
    }

    private val prefs = context.getSharedPreferences("rutapan_scanner", Context.MODE_PRIVATE)

    var productScanFormat: String
        get() = normalize(prefs.getString("product_scan_format", PRODUCT_SCAN_BOTH) ?: PRODUCT_SCAN_BOTH)
        set(value) { prefs.edit().putString("product_scan_format", normalize(value)).apply() }

    fun label(value: String = productScanFormat): String = when (normalize(value)) {
        PRODUCT_SCAN_QR -> "QR"
        PRODUCT_SCAN_BARCODE -> "Código de barras"
        else -> "QR y código de barras"
    }

    /**
     * Matching ignores case: "codigo_barras" becomes BARCODE, and any unrecognised text such as
     * "qr_code" becomes BOTH.
     */
    private fun normalize(value: String): String = when (value.uppercase(Locale.ROOT)) {
        "QR" -> PRODUCT_SCAN_QR
        "BARCODE", "CODIGO_BARRAS", "BARCODE_ONLY" -> PRODUCT_SCAN_BARCODE
        else -> PRODUCT_SCAN_BOTH
    }
}
