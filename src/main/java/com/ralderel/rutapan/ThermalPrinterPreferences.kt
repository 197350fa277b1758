/*
 * Stores printer settings in a private SharedPreferences file and normalizes them on read and on
 * write. Protocol and label-format strings go through normalize functions, so aliases and older
 * values map to one constant. Unknown protocols fall back to P2 BLE and unknown formats to QR.
 * Writes use apply, so they are saved in the background but visible at once to the next read in
 * the same process.
 */
package com.ralderel.rutapan

import android.content.Context

class ThermalPrinterPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("rutapan_thermal_printer", Context.MODE_PRIVATE)
    companion object {
        const val PROTOCOL_DOTHAN_BLE = "DOTHAN_BLE"
        const val PROTOCOL_PHOMEMO_M102_SPP = "PHOMEMO_M102_SPP"
        /** Compatibilidad con versiones anteriores: se migra a SPP. */
        const val PROTOCOL_PHOMEMO_M102_BLE = "PHOMEMO_M102_BLE"
        const val PROTOCOL_ESC_POS = "ESC_POS"
        const val PROTOCOL_TSPL = "TSPL"
        const val PROTOCOL_CPCL = "CPCL"
        const val M102_MODE_PRINTMASTER_M120_EXACT = "printmaster_m120_exact"
        const val PRODUCT_LABEL_QR = "QR"
        const val PRODUCT_LABEL_BARCODE = "BARCODE"
        /** QR + código de barras */
        const val PRODUCT_LABEL_BOTH = "BOTH"
    }

    /**
     * Empty when no device is saved, and configured depends only on this value.
     */
    var deviceAddress: String
        get() = prefs.getString("device_address", "") ?: ""
        set(value) = prefs.edit().putString("device_address", value).apply()

    var deviceName: String
        get() = prefs.getString("device_name", "") ?: ""
        set(value) = prefs.edit().putString("device_name", value).apply()

    /**
     * Both read and write normalize the value, and a missing key reads as P2 BLE.
     */
    var protocol: String
        get() = normalizeProtocol(prefs.getString("printer_protocol", PROTOCOL_DOTHAN_BLE) ?: PROTOCOL_DOTHAN_BLE)
        set(value) = prefs.edit().putString("printer_protocol", normalizeProtocol(value)).apply()

    var continuousReceipts: Boolean
        get() = prefs.getBoolean("continuous_receipts", true)
        set(value) = prefs.edit().putBoolean("continuous_receipts", value).apply()

    /**
     * Clamped to 1..10 on read and on write. Storing 0 keeps 1, and a stored 15 reads as 10.
     */
    var finalFeedLines: Int
        get() = prefs.getInt("final_feed_lines", 4).coerceIn(1, 10)
        set(value) = prefs.edit().putInt("final_feed_lines", value.coerceIn(1, 10)).apply()

    /**
     * Defaults to true; encodeLabel uses it to choose gap or continuous ESC/POS labels.
     */
    var labelFormFeed: Boolean
        get() = prefs.getBoolean("label_form_feed", true)
        set(value) = prefs.edit().putBoolean("label_form_feed", value).apply()

    var productLabelFormat: String
        get() = normalizeProductLabelFormat(
            prefs.getString("product_label_format", PRODUCT_LABEL_QR) ?: PRODUCT_LABEL_QR
        )
        set(value) = prefs.edit().putString("product_label_format", normalizeProductLabelFormat(value)).apply()

    /** Solo existe un modo: se guarda siempre, sea cual sea el valor recibido. */
    var m102Mode: String
        get() = M102_MODE_PRINTMASTER_M120_EXACT
        set(_) = prefs.edit()
            .putString("m102_print_mode", M102_MODE_PRINTMASTER_M120_EXACT)
            .apply()

    /**
     * Returns the same text whatever value is passed.
     */
    fun m102ModeLabel(value: String = m102Mode): String =
        "Print Master M120 exacto"

    /**
     * An unknown format reads as the QR description.
     */
    fun productLabelFormatLabel(value: String = productLabelFormat): String = when (normalizeProductLabelFormat(value)) {
        PRODUCT_LABEL_BARCODE -> "Descripción + código de barras"
        PRODUCT_LABEL_BOTH -> "Descripción + QR + código de barras"
        else -> "Descripción + QR"
    }

    /**
     * True once any non-blank address is saved; the protocol is not checked.
     */
    val configured: Boolean
        get() = deviceAddress.isNotBlank()

    /**
     * Removes only the address and name, and keeps the protocol and the other settings.
     */
    fun clearDevice() {
        prefs.edit().remove("device_address").remove("device_name").apply()
    }

    /** Migra configuraciones antiguas de M102 BLE a SPP clásico y olvida el dispositivo guardado. */
    fun migrateM102BleToSppIfNeeded(): Boolean {
        // Reads the raw stored string instead of the protocol property, because normalizeProtocol
        // already reports M102 BLE as SPP. Returns true only when it writes the migration, which
        // also sets the m102_spp_migrated flag.
        val raw = prefs.getString("printer_protocol", "") ?: ""
        if (raw != PROTOCOL_PHOMEMO_M102_BLE) return false
        prefs.edit()
            .putString("printer_protocol", PROTOCOL_PHOMEMO_M102_SPP)
            .remove("device_address").remove("device_name")
            .putBoolean("m102_spp_migrated", true)
            .apply()
        return true
    }

    /**
     * The input is normalized first, so an unknown value gets the P2 / WePrint label.
     */
    fun protocolLabel(value: String = protocol): String = when (normalizeProtocol(value)) {
        PROTOCOL_ESC_POS -> "ESC/POS · Bluetooth clásico"
        PROTOCOL_CPCL -> "CPCL · compatibilidad"
        PROTOCOL_DOTHAN_BLE -> "P2 / WePrint · BLE"
        PROTOCOL_PHOMEMO_M102_SPP -> "M102 / Print Master · SPP"
        PROTOCOL_TSPL -> "TSPL/TSPL2 · compatibilidad"
        else -> "TSPL/TSPL2 · compatibilidad"
    }

    /**
     * isBleProfile and isP2Profile give the same result for every input.
     */
    fun isBleProfile(value: String = protocol): Boolean = normalizeProtocol(value) == PROTOCOL_DOTHAN_BLE

    fun isP2Profile(value: String = protocol): Boolean = normalizeProtocol(value) == PROTOCOL_DOTHAN_BLE

    fun isM102Profile(value: String = protocol): Boolean = normalizeProtocol(value) == PROTOCOL_PHOMEMO_M102_SPP

    private fun normalizeProductLabelFormat(value: String): String {
        return when (value.uppercase()) {
            // Matching ignores case because the value is uppercased first. For example, 'ambos'
            // and 'qr_barcode' both store BOTH.
            PRODUCT_LABEL_BARCODE, "CODIGO_BARRAS", "CODIGO DE BARRAS", "CODE128" -> PRODUCT_LABEL_BARCODE
            PRODUCT_LABEL_BOTH, "AMBOS", "QR+BARCODE", "QR_BARCODE" -> PRODUCT_LABEL_BOTH
            else -> PRODUCT_LABEL_QR
        }
    }

    /**
     * Maps aliases case-insensitively. For example, 'escpos' gives ESC_POS, 'print_master' gives
     * PHOMEMO_M102_SPP, and the older PHOMEMO_M102_BLE also becomes SPP. Any unknown string
     * becomes DOTHAN_BLE.
     */
    private fun normalizeProtocol(value: String): String = when (value.uppercase()) {
        "TSPL", "TSPL2", "TSPL/TSPL2" -> PROTOCOL_TSPL
        "CPCL" -> PROTOCOL_CPCL
        "ESC_POS", "ESCPOS", "ESC/POS" -> PROTOCOL_ESC_POS
        "DOTHAN_BLE", "P2" -> PROTOCOL_DOTHAN_BLE
        "PHOMEMO_M102_SPP", "M102", "PHOMEMO", "PRINTMASTER", "PRINT_MASTER" -> PROTOCOL_PHOMEMO_M102_SPP
        "PHOMEMO_M102_BLE" -> PROTOCOL_PHOMEMO_M102_SPP
        else -> PROTOCOL_DOTHAN_BLE
    }
}
