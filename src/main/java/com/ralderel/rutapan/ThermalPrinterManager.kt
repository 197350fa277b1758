/*
 * Turns sales, route and product data into printed receipts, route summaries and labels for
 * Bluetooth thermal printers. Each public print method builds a ThermalDocument or a rendered
 * bitmap, then routes it by the saved protocol. The P2 BLE and M102 SPP profiles get bitmaps
 * through their own printer classes. Other protocols are encoded to ESC/POS, CPCL or TSPL bytes
 * and written over a classic RFCOMM socket. ThermalPrinterPreferences supplies the device address,
 * protocol and feed settings, which are read on each call. The top-level helpers reduce text to
 * printable ASCII for the encoders.
 */
package com.ralderel.rutapan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Word-wraps cleaned text into lines of at most width characters, splitting on runs of whitespace.
 * Blank input yields one empty line, and text that already fits comes back as a single line. A
 * word longer than width first flushes the current line and is then cut into width-sized chunks.
 * For example, width 5 and 'ab cdefghij' give 'ab', 'cdefg', 'hij'.
 */
internal fun wrapAscii(value: String, width: Int): List<String> {
    val clean = cleanAscii(value).trim()
    if (clean.isEmpty()) return listOf("")
    if (clean.length <= width) return listOf(clean)
    val lines = mutableListOf<String>()
    var current = ""
    clean.split(Regex("\\s+")).forEach { word ->
        if (word.length > width) {
            if (current.isNotEmpty()) {
                lines += current
                current = ""
            }
            word.chunked(width).forEach { lines += it }
            // Moves on to the next word, so the last chunk of a long word is never joined with the
            // words that follow.
            return@forEach
        }
        // Words are joined with one space while the line stays within width. Otherwise the current
        // line is flushed and the word starts a new one.
        current = if (current.isEmpty()) {
            word
        } else if (current.length + 1 + word.length <= width) {
            "$current $word"
        } else {
            lines += current
            word
        }
    }
    if (current.isNotEmpty()) lines += current
    return lines
}

/**
 * Reduces text to printable ASCII. NFD decomposition plus removal of combining marks turns 'á'
 * into 'a'. ñ/Ñ and curly quotes get explicit replacements, and any other character outside
 * space..tilde becomes '?'.
 */
internal fun cleanAscii(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace('\u00F1', 'n')
        .replace('\u00D1', 'N')
        .replace('\u201C', '"')
        .replace('\u201D', '"')
        .replace('\u2019', '\'')
        .replace(Regex("[^\\x20-\\x7E]"), "?")
}

/**
 * Escapes text for TSPL: backslashes become slashes and double quotes become single quotes, so the
 * value cannot close a double-quoted command argument.
 */
internal fun tsplText(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

/**
 * Applies the same escaping as tsplText to QR data.
 */
internal fun tsplQr(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

/**
 * Applies the same escaping as tsplText to barcode data.
 */
internal fun tsplBarcode(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

internal fun cpclText(value: String): String {
    return cleanAscii(value).replace("\r", " ").replace("\n", " ")
}

internal fun cpclQr(value: String): String {
    return cleanAscii(value).replace("\r", "").replace("\n", "")
}

internal fun cpclBarcode(value: String): String {
    return cleanAscii(value).replace("\r", "").replace("\n", " ")
}

/**
 * Reads preferences on every call instead of caching them, so a settings change applies to the
 * next print. A new BLE or SPP helper object is built for each operation.
 */
class ThermalPrinterManager(private val context: Context) {
    private val prefs = ThermalPrinterPreferences(context)
    private val session = SessionStore(context)
    /**
     * Null when the system has no Bluetooth service; adapter is looked up again on every access.
     */
    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    private val adapter get() = bluetoothManager?.adapter

    /**
     * Before Android 12 (API level S) there is no runtime BLUETOOTH_CONNECT permission, so the
     * check passes; from S on, the permission must be granted.
     */
    fun hasBluetoothPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun pairedDevices(): List<ThermalPrinterDevice> {
        // The checks run in this order: permission, then adapter, then enabled. The bonded-device
        // query only runs after all three pass.
        if (!hasBluetoothPermission()) throw ThermalPrinterException("Permite Dispositivos cercanos para usar la impresora.")
        val bt = adapter ?: throw ThermalPrinterException("Este dispositivo no tiene Bluetooth.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de configurar la impresora.")

        // A null bonded set gives an empty list. Devices without a name get a generic label, and
        // the list is sorted by lowercase name.
        return bt.bondedDevices.orEmpty().map {
            ThermalPrinterDevice(
                name = it.name ?: "Impresora Bluetooth",
                address = it.address
            )
        }.sortedBy { it.name.lowercase() }
    }

    fun hasBlePermissions(): Boolean = DothanTechBlePrinter(context).hasPermissions()

    /**
     * The BLE scan defaults to 5 seconds; the M102 classic scan below defaults to 9 seconds.
     */
    @SuppressLint("MissingPermission")
    suspend fun scanBleDevices(timeoutMs: Long = 5_000): List<ThermalPrinterDevice> =
        DothanTechBlePrinter(context).scan(timeoutMs)

    fun m102PairedDevices(): List<ThermalPrinterDevice> =
        PhomemoM102SppPrinter(context).pairedDevices()

    suspend fun scanM102ClassicDevices(timeoutMs: Long = 9_000): List<ThermalPrinterDevice> =
        PhomemoM102SppPrinter(context).scan(timeoutMs)

    @SuppressLint("MissingPermission")
    suspend fun bleDiagnosticSummary(address: String = prefs.deviceAddress): String {
        if (address.isBlank()) throw ThermalPrinterException("Selecciona primero una impresora BLE.")
        return DothanTechBlePrinter(context).diagnose(address).summary()
    }

    /**
     * Runs the same blank-address check as the BLE diagnostic, with an M102-specific message.
     */
    fun m102DiagnosticSummary(address: String = prefs.deviceAddress): String {
        if (address.isBlank()) throw ThermalPrinterException("Selecciona primero la M102 vinculada.")
        return PhomemoM102SppPrinter(context).diagnose(address).summary()
    }

    suspend fun printTest() = printProtocolTest(prefs.protocol)

    /**
     * Prints a test for the given protocol. P2 BLE gets a small centred title plus a QR, printed
     * as a label. M102 gets a prerendered description-and-QR bitmap. Every other protocol gets a
     * dated text receipt sent through dispatchDocument. The protocol is compared to the constants
     * as given, without normalizing; printTest passes the already normalized saved value.
     */
    suspend fun printProtocolTest(protocol: String) {
        if (protocol == ThermalPrinterPreferences.PROTOCOL_DOTHAN_BLE) {
            val test = ThermalDocument()
                .center().bold(true).line("RUTAPAN P2 BLE").bold(false)
                .qr("RUTAPAN|PRUEBA|P2|${System.currentTimeMillis()}", 4)
            // The P2 test is sent as a label, with no continuous feed and no extra feed lines.
            dispatchDocument(test, protocol, label = true, continuous = false, feedLines = 0)
            return
        }
        if (protocol == ThermalPrinterPreferences.PROTOCOL_PHOMEMO_M102_SPP) {
            val labelBitmap = ThermalBitmapRenderer.renderDescriptionQrLabel(
                description = "RUTAPAN M102 EXACTO",
                qrPayload = "RUTAPAN|PRUEBA|M102|EXACTO|${System.currentTimeMillis()}"
            )
            PhomemoM102SppPrinter(context).printBitmap(prefs.deviceAddress, labelBitmap, copies = 1)
            return
        }
        val document = ThermalDocument()
            .center()
            .bold(true)
            .line("RUTAPAN")
            .bold(false)
            .line("PRUEBA IMPRESORA 50 MM")
            .line(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")))
            .separator()
            .line("Protocolo: ${prefs.protocolLabel(protocol)}")
            .line("Si lees esto, el perfil funciona.")
        // The generic test always prints as a continuous receipt with 3 feed lines, whatever the
        // saved receipt preferences are.
        dispatchDocument(
            document = document,
            protocolValue = protocol,
            label = false,
            continuous = true,
            feedLines = 3
        )
    }

    suspend fun printM102ExactTest() {
        // Needs a saved device address; the label embeds a timestamped QR payload.
        if (!prefs.configured) throw ThermalPrinterException("Selecciona primero la M102.")
        val labelBitmap = ThermalBitmapRenderer.renderDescriptionQrLabel(
            description = "M102 PRINT MASTER EXACTO",
            qrPayload = "RUTAPAN|M102|PRINTMASTER_M120_EXACT|${System.currentTimeMillis()}"
        )
        PhomemoM102SppPrinter(context).printBitmap(prefs.deviceAddress, labelBitmap, copies = 1)
    }

    suspend fun printM102HeadPatternTest() {
        // Fails before any printing when no device address is saved.
        if (!prefs.configured) throw ThermalPrinterException("Selecciona primero la M102.")
        PhomemoM102SppPrinter(context).printHeadPattern(prefs.deviceAddress)
    }

    /**
     * Builds a sale receipt from a visit JSON object and sends it with the saved protocol and
     * receipt feed settings. optInt reads a missing field as 0 and optString as empty. optDouble
     * returns NaN for a missing field, and NaN fails every > 0.001 test, so that amount line is
     * left out.
     */
    suspend fun printSaleReceipt(visit: JSONObject, sellerName: String) {
        val document = ThermalDocument()
        val receiptDate = formatDate(visit.optString("fecha_recibo"))
        // Uses venta_folio only when folio is absent, then operacion_uuid, and keeps the last 12
        // characters. For example, a 36-character UUID prints only its final 12.
        val receiptFolio = visit.optString("folio", visit.optString("venta_folio", visit.optString("operacion_uuid"))).takeLast(12)

        // A blank business name falls back to RutaPan.
        val receiptBusinessName = BusinessIdentity.absorb(visit, session).ifBlank { "RutaPan" }
        document
            .center()
            .bold(true)
            .doubleSize(true)
            .line(receiptBusinessName)
            .doubleSize(false)
            .bold(false)
            .line("COMPROBANTE DE VENTA")
            .apply { if (receiptFolio.isNotBlank()) line("#$receiptFolio") }
            .separator()
            .left()
            .line("Cliente: ${visit.optString("cliente_nombre", "Cliente")}")
            .line("Fecha: $receiptDate")
            .line("Vendedor: ${sellerName.ifBlank { "Repartidor" }}")
            .separator()

        // Counts printed item rows, so a receipt with no sold items still shows a placeholder
        // line.
        var rows = 0
        visit.optJSONArray("items")?.let { items ->
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val saleCases = item.optInt("cantidad_venta_cajas")
                val saleLooseUnits = item.optInt("cantidad_venta_unidades_sueltas")
                val saleNewUnits = item.optInt("cantidad_venta_nueva")
                // Skips items with no positive sold cases, loose units or new units.
                if (saleCases <= 0 && saleLooseUnits <= 0 && saleNewUnits <= 0) continue
                rows++
                val unitPrice = item.optDouble("precio_unitario")
                // Units per case is at least 1, which keeps the per-unit case price from dividing
                // by zero.
                val unitsPerCase = item.optInt("unidades_por_caja", 1).coerceAtLeast(1)
                // When precio_caja is absent, the case price is unitsPerCase × unitPrice.
                val casePrice = item.optDouble("precio_caja", unitsPerCase * unitPrice)
                val replacementUnits = item.optInt("cantidad_reemplazada_desde_caja_vendida")
                val promotionAmount = item.optDouble("importe_descuento_promocion")
                // Line total = cases × case price + loose units × unit price − replaced units ×
                // per-unit case price − promotion, with a floor of 0. For example, 2 cases at
                // 120.0 with 12 per case, 3 loose at 11.0, 1 replaced unit and promotion 0.0 give
                // 240 + 33 − 10 − 0 = 263.0.
                val lineTotal = (saleCases * casePrice + saleLooseUnits * unitPrice -
                    replacementUnits * (casePrice / unitsPerCase) - promotionAmount).coerceAtLeast(0.0)
                val description = item.optString("producto_nombre", "Producto")
                // Sold cases or loose units print as boxes and loose units. Otherwise the new-sale
                // units are formatted with ProductPackaging(false, 1).
                val quantityLabel = if (saleCases > 0 || saleLooseUnits > 0)
                    ProductQuantityFormatter.formatBoxesAndLoose(saleCases, saleLooseUnits)
                else ProductQuantityFormatter.format(saleNewUnits, ProductPackaging(false, 1))
                // Each item prints its description line, then a quantity/amount pair through
                // columns, which wraps to two lines when it does not fit.
                document
                    .line(description)
                    .columns(quantityLabel, money(lineTotal))
            }
        }
        if (rows == 0) document.line("Sin venta nueva")

        document.separator()
        // The subtotal uses the pre-promotion amount and falls back to subtotal_venta_bruta only
        // when that key is absent.
        val gross = visit.optDouble("subtotal_venta_antes_promocion", visit.optDouble("subtotal_venta_bruta"))
        val promotionDiscount = visit.optDouble("importe_descuento_promociones")
        val adjustments = visit.optDouble("importe_deduccion_no_reemplazado") + visit.optDouble("importe_descuento_cambio_desde_caja")
        val appliedBalance = visit.optDouble("saldo_favor_aplicado")
        // Each deduction line prints only above 0.001, which hides zero, negative and NaN values.
        if (gross > 0.001) document.columns("Subtotal", money(gross))
        if (promotionDiscount > 0.001) document.columns("Promocion", "-${money(promotionDiscount)}")
        if (adjustments > 0.001) document.columns("Ajuste cambio", "-${money(adjustments)}")
        if (appliedBalance > 0.001) document.columns("Saldo aplicado", "-${money(appliedBalance)}")
        document.separator()
        // The total is double size, so columns pads to 16 characters. For example, 'TOTAL' and
        // '$1,234.56' leave 16 − 5 − 9 = 2 spaces. Bold and double size are switched off right
        // after, or they would carry over to the later lines.
        document.bold(true)
            .doubleSize(true)
            .columns("TOTAL", money(visit.optDouble("importe_a_cobrar")))
            .doubleSize(false)
            .bold(false)

        // Each payment method above 0.001 gets its own line, in the order cash, transfer, credit.
        val paymentParts = mutableListOf<String>()
        val cash = visit.optDouble("efectivo_recibido")
        val transfer = visit.optDouble("transferencia_recibida")
        val credit = visit.optDouble("credito_generado")
        if (cash > 0.001) paymentParts.add("Efectivo ${money(cash)}")
        if (transfer > 0.001) paymentParts.add("Transfer ${money(transfer)}")
        if (credit > 0.001) paymentParts.add("Credito ${money(credit)}")
        paymentParts.forEach { document.line(it) }
        val change = visit.optDouble("saldo_favor_generado")
        if (change > 0.001) document.line("Saldo a favor ${money(change)}")

        document
            .separator()
            .center()
            .line("Gracias por su compra")

        // Receipts follow the saved continuous and final-feed preferences instead of label
        // settings.
        dispatchDocument(document, prefs.protocol, label = false, continuous = prefs.continuousReceipts, feedLines = prefs.finalFeedLines)
    }

    /**
     * Prints the end-of-route breakdown: sales totals from resumen, then the truck inventory per
     * product. A missing resumen is treated as an empty object, so the lookups below do not hit
     * null.
     */
    suspend fun printRouteSummary(data: JSONObject, sellerName: String) {
        val document = ThermalDocument()
        val route = data.optJSONObject("ruta")
        val summary = data.optJSONObject("resumen") ?: JSONObject()

        val routeBusinessName = BusinessIdentity.absorb(data, session).ifBlank { "RutaPan" }
        document
            .center()
            .bold(true)
            .doubleSize(true)
            .line(routeBusinessName)
            .doubleSize(false)
            .line("DESGLOSE FINAL DE RUTA")
            .bold(false)
            .separator()
            .left()
            .line("Repartidor: ${sellerName.ifBlank { "Repartidor" }}")
            .apply {
                // The route name and date lines print only when ruta is present.
                if (route != null) {
                    line("Ruta: ${route.optString("nombre", "Ruta")}")
                        .line("Fecha: ${route.optString("fecha")}")
                }
            }
            .separator()

        // Field names depend on flujo_version. A v2 summary reads the venta_bruta,
        // importe_a_cobrar and *_recibido keys; any other value reads the older total,
        // ventas_netas, efectivo, transferencia and credito keys. For example, cash comes from
        // efectivo_recibido in v2 and from efectivo otherwise.
        val v2 = summary.optString("flujo_version") == "v2"
        val gross = summary.optDouble(if (v2) "venta_bruta" else "total")
        val charge = summary.optDouble(if (v2) "importe_a_cobrar" else "ventas_netas")
        val cash = summary.optDouble(if (v2) "efectivo_recibido" else "efectivo")
        val transfer = summary.optDouble(if (v2) "transferencia_recibida" else "transferencia")
        val credit = summary.optDouble(if (v2) "credito_generado" else "credito")

        // Gross, amount to collect, cash, transfer and visits always print; credit prints only
        // above 0.001.
        document
            .bold(true).line("VENTAS").bold(false)
            .columns("Venta bruta", money(gross))
            .columns("A cobrar", money(charge))
            .columns("Efectivo", money(cash))
            .columns("Transfer", money(transfer))
            .apply { if (credit > 0.001) columns("Credito", money(credit)) }
            .columns("Visitas", summary.optInt("visitas_realizadas").toString())
            .separator()
            .bold(true).line("INVENTARIO EN CAMION").bold(false)

        val inventoryItems = data.optJSONArray("inventario")
        // A missing or empty inventario array prints one placeholder line.
        if (inventoryItems == null || inventoryItems.length() == 0) {
            document.line("Sin inventario disponible")
        } else {
            for (i in 0 until inventoryItems.length()) {
                val item = inventoryItems.optJSONObject(i) ?: continue
                // The loaded quantity counts the initial load plus reloads. For example, 10 loaded
                // and 5 reloaded print Carg for 15.
                val loaded = item.optInt("cantidad_cargada") + item.optInt("cantidad_recargada")
                val sold = item.optInt("cantidad_vendida")
                val remaining = item.optInt("cantidad_restante")
                val description = item.optString("producto_nombre", "Producto")
                document
                    .line(description)
                    .line("Carg ${ProductQuantityFormatter.format(item, loaded)}")
                    .line("Vend ${ProductQuantityFormatter.format(item, sold)}")
                    .line("Resta ${ProductQuantityFormatter.format(item, remaining)}")
                // incompleteLabel may return null, and then no extra line is added.
                ProductQuantityFormatter.incompleteLabel(item, remaining)?.let(document::line)
            }
        }

        document
            .separator()
            .center()
            .line("Fin del desglose")

        dispatchDocument(document, prefs.protocol, label = false, continuous = prefs.continuousReceipts, feedLines = prefs.finalFeedLines)
    }

    suspend fun printInventory(data: JSONObject, sellerName: String) {
        // Copies the object through its JSON string, so adding an empty resumen leaves the
        // caller's object unchanged.
        val normalized = JSONObject(data.toString())
        if (!normalized.has("resumen")) normalized.put("resumen", JSONObject())
        printRouteSummary(normalized, sellerName)
    }

    /**
     * Prints one product or record label. The format is chosen from type, the payloads are
     * checked, and a bitmap is rendered first. The P2 and M102 profiles print that bitmap
     * directly. Other protocols build a text document with QR and/or barcode elements and send it
     * through dispatchDocument as a label.
     */
    suspend fun printLabel(
        description: String,
        qrPayload: String,
        barcodePayload: String = "",
        type: String = ""
    ) {
        val productLabelFormat = labelFormatFor(type)
        // Validation runs before rendering, so a missing payload fails with a message specific to
        // the format.
        validateLabelPayload(productLabelFormat, qrPayload, barcodePayload, type)
        val labelBitmap = ThermalBitmapRenderer.renderCatalogLabel(
            description = description,
            qrPayload = qrPayload,
            barcodePayload = barcodePayload,
            format = productLabelFormat
        )
        // The P2 check comes before M102, and each one requires a saved device address.
        if (prefs.isP2Profile()) {
            if (!prefs.configured) throw ThermalPrinterException("Busca y selecciona primero la impresora P2/WePrint desde Configuraci\u00f3n.")
            DothanTechBlePrinter(context).printBitmap(prefs.deviceAddress, labelBitmap, adhesive = true, feedLines = 0)
            return
        }
        if (prefs.isM102Profile()) {
            if (!prefs.configured) throw ThermalPrinterException("Selecciona primero la M102 desde Configuraci\u00f3n.")
            PhomemoM102SppPrinter(context).printBitmap(prefs.deviceAddress, labelBitmap, copies = 1)
            return
        }
        val document = ThermalDocument()
            .center()
            .bold(true)
            .line(description.trim())
            .bold(false)
        when (productLabelFormat) {
            ThermalPrinterPreferences.PRODUCT_LABEL_BARCODE -> document.barcode(barcodePayload)
            // With both codes, the QR module is 3 and the barcode height 58 dots, smaller than the
            // single-code defaults of 4 and 72.
            ThermalPrinterPreferences.PRODUCT_LABEL_BOTH -> document.qr(qrPayload, moduleSize = 3).barcode(barcodePayload, heightDots = 58)
            else -> document.qr(qrPayload, moduleSize = 4)
        }
        // Labels pass through encodeLabel, where the form-feed preference picks gap or continuous
        // handling.
        dispatchDocument(
            document = document,
            protocolValue = prefs.protocol,
            label = true,
            continuous = false,
            feedLines = prefs.finalFeedLines
        )
    }

    /**
     * Prints each (description, QR, barcode) triple as one label, with a 120 ms pause after every
     * label, including the last. An empty list is rejected. An exception stops the loop, and the
     * labels already sent stay printed.
     */
    suspend fun printLabels(items: List<Triple<String, String, String>>, type: String) {
        if (items.isEmpty()) throw ThermalPrinterException("No hay etiquetas para imprimir.")
        items.forEach { (description, qrPayload, barcodePayload) ->
            printLabel(description, qrPayload, barcodePayload, type)
            delay(120)
        }
    }

    suspend fun printCopies(
        description: String,
        qrPayload: String,
        barcodePayload: String,
        type: String,
        quantity: Int
    ) {
        // Clamps the quantity to 1..999, so 0 or a negative count still prints one copy and 5000
        // prints 999.
        val safeCopies = quantity.coerceIn(1, 999)
        val productLabelFormat = labelFormatFor(type)
        validateLabelPayload(productLabelFormat, qrPayload, barcodePayload, type)

        val labelBitmap = ThermalBitmapRenderer.renderCatalogLabel(
            description = description,
            qrPayload = qrPayload,
            barcodePayload = barcodePayload,
            format = productLabelFormat
        )
        // The M102 gets the copy count in one call, while the P2 branch below loops and sends the
        // same bitmap once per copy.
        if (prefs.isM102Profile()) {
            if (!prefs.configured) throw ThermalPrinterException("Selecciona primero la M102 desde Configuraci\u00f3n.")
            PhomemoM102SppPrinter(context).printBitmap(prefs.deviceAddress, labelBitmap, copies = safeCopies)
            return
        }
        if (prefs.isP2Profile()) {
            if (!prefs.configured) throw ThermalPrinterException("Busca y selecciona primero la impresora P2/WePrint desde Configuraci\u00f3n.")
            repeat(safeCopies) { index ->
                DothanTechBlePrinter(context)
                    .printBitmap(prefs.deviceAddress, labelBitmap, adhesive = true, feedLines = 0)
                // Pauses 150 ms between copies, not after the last.
                if (index < safeCopies - 1) delay(150)
            }
            return
        }
        // Other protocols repeat the whole printLabel path for each copy, so validation and
        // rendering also run once per copy.
        repeat(safeCopies) { index ->
            printLabel(description, qrPayload, barcodePayload, type)
            if (index < safeCopies - 1) delay(150)
        }
    }

    /**
     * Only the type 'Producto', in any letter case, uses the saved product label format; every
     * other type prints a QR label.
     */
    private fun labelFormatFor(codeType: String): String = if (codeType.equals("Producto", true)) {
        prefs.productLabelFormat
    } else {
        ThermalPrinterPreferences.PRODUCT_LABEL_QR
    }

    private fun validateLabelPayload(
        format: String,
        qrPayload: String,
        barcodePayload: String,
        codeType: String
    ) {
        // Non-product records need only a QR payload, whatever the saved format.
        if (!codeType.equals("Producto", true)) {
            if (qrPayload.isBlank()) throw ThermalPrinterException("Este registro no tiene QR para imprimir.")
            return
        }
        // Each product format requires the payloads it will print. BOTH checks the QR first, then
        // the barcode.
        when (format) {
            ThermalPrinterPreferences.PRODUCT_LABEL_BARCODE -> if (barcodePayload.isBlank()) throw ThermalPrinterException("Este producto no tiene c\u00f3digo de barras.")
            ThermalPrinterPreferences.PRODUCT_LABEL_BOTH -> {
                if (qrPayload.isBlank()) throw ThermalPrinterException("Este producto no tiene QR.")
                if (barcodePayload.isBlank()) throw ThermalPrinterException("Este producto no tiene c\u00f3digo de barras.")
            }
            else -> if (qrPayload.isBlank()) throw ThermalPrinterException("Este producto no tiene QR.")
        }
    }

    /**
     * Routes a document by protocol string. P2 BLE and M102 get a rendered bitmap. Label or
     * non-continuous jobs go through printBitmap, and continuous receipts through
     * printContinuousBitmap. Any other protocol is encoded as label or receipt bytes and written
     * through sendClassic.
     */
    private suspend fun dispatchDocument(
        document: ThermalDocument,
        protocolValue: String,
        label: Boolean,
        continuous: Boolean,
        feedLines: Int
    ) {
        if (protocolValue == ThermalPrinterPreferences.PROTOCOL_DOTHAN_BLE) {
            if (!prefs.configured) throw ThermalPrinterException("Busca y selecciona primero la impresora P2/WePrint desde Configuraci\u00f3n.")
            // Feed lines are drawn into the bitmap only for continuous output. For example, a
            // continuous receipt with 4 feed lines gets them, while a label gets 0.
            val bitmap = ThermalBitmapRenderer.render(
                doc = document,
                label = label,
                feedLines = if (continuous) feedLines else 0
            )
            // A non-continuous receipt is printed the same way as an adhesive label.
            if (label || !continuous) {
                DothanTechBlePrinter(context).printBitmap(prefs.deviceAddress, bitmap, adhesive = true, feedLines = 0)
            } else {
                DothanTechBlePrinter(context).printContinuousBitmap(prefs.deviceAddress, bitmap, feedLines)
            }
            return
        }
        if (protocolValue == ThermalPrinterPreferences.PROTOCOL_PHOMEMO_M102_SPP) {
            if (!prefs.configured) throw ThermalPrinterException("Selecciona primero la M102 vinculada desde Configuraci\u00f3n.")
            val bitmap = ThermalBitmapRenderer.render(
                doc = document,
                label = label,
                feedLines = if (continuous) feedLines else 0
            )
            if (label || !continuous) {
                PhomemoM102SppPrinter(context).printBitmap(prefs.deviceAddress, bitmap, copies = 1)
            } else {
                PhomemoM102SppPrinter(context).printContinuousBitmap(prefs.deviceAddress, bitmap)
            }
            return
        }
        // The label and continuous flags decide between the label and receipt encoders;
        // sendClassic repeats the device and Bluetooth checks.
        val bytes = if (label) {
            encodeLabel(
                document = document,
                protocolValue = protocolValue,
                useGap = prefs.labelFormFeed,
                feedLines = feedLines
            )
        } else {
            encodeReceipt(
                document = document,
                protocolValue = protocolValue,
                continuous = continuous,
                feedLines = feedLines
            )
        }
        sendClassic(bytes)
    }

    /**
     * Receipts use ESC/POS or CPCL when those are selected; any other value, TSPL included, goes
     * to TsplEncoder.
     */
    private fun encodeReceipt(
        document: ThermalDocument,
        protocolValue: String,
        continuous: Boolean,
        feedLines: Int
    ): ByteArray = when (protocolValue) {
        ThermalPrinterPreferences.PROTOCOL_ESC_POS -> EscPosEncoder.encode(
            doc = document,
            continuous = continuous,
            feedLines = feedLines,
            label = false
        )
        ThermalPrinterPreferences.PROTOCOL_CPCL -> CpclEncoder.encode(document, label = false, continuous = continuous, feedLines = feedLines)
        else -> TsplEncoder.encode(document, label = false, continuous = continuous, feedLines = feedLines)
    }

    /**
     * For ESC/POS the gap setting is inverted into continuous: with labelFormFeed on, continuous
     * is false. CPCL and TSPL labels are always non-continuous.
     */
    private fun encodeLabel(
        document: ThermalDocument,
        protocolValue: String,
        useGap: Boolean,
        feedLines: Int
    ): ByteArray = when (protocolValue) {
        ThermalPrinterPreferences.PROTOCOL_ESC_POS -> EscPosEncoder.encode(
            doc = document,
            continuous = !useGap,
            feedLines = feedLines,
            label = true
        )
        ThermalPrinterPreferences.PROTOCOL_CPCL -> CpclEncoder.encode(document, label = true, continuous = false, feedLines = feedLines)
        else -> TsplEncoder.encode(document, label = true, continuous = false, feedLines = feedLines)
    }

    /**
     * Writes raw bytes to the saved printer over an SPP RFCOMM socket on the IO dispatcher. The
     * checks run in order: saved device, permission, adapter, Bluetooth on. Each socket factory is
     * tried in turn, and the first one that connects and finishes writing returns. If none
     * succeeds, the last error's message is reported.
     */
    @SuppressLint("MissingPermission")
    private suspend fun sendClassic(bytes: ByteArray) = withContext(Dispatchers.IO) {
        if (!prefs.configured) throw ThermalPrinterException("Configura primero una impresora térmica de 50 mm.")
        if (!hasBluetoothPermission()) throw ThermalPrinterException("Falta permiso de Dispositivos cercanos.")
        val bt = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de imprimir.")
        val device = bt.getRemoteDevice(prefs.deviceAddress)
        var lastError: Exception? = null
        // Try a secure RFCOMM socket first, then an insecure one.
        val factories = listOf<() -> BluetoothSocket>(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) }
        )
        // A factory that throws while creating its socket is recorded, and the next one is tried.
        for (createSocket in factories) {
            val socket = try {
                createSocket()
            } catch (error: Exception) {
                lastError = error
                continue
            }
            try {
                // connect blocks until the link is up or fails, which is why this runs on
                // Dispatchers.IO.
                socket.connect()
                val output = socket.outputStream
                // Write in 512-byte chunks with a short pause between them.
                var offset = 0
                while (offset < bytes.size) {
                    // For example, 1300 bytes go out as 512, 512 and 276, with two 12 ms pauses.
                    // An empty array writes nothing and only flushes.
                    val count = minOf(512, bytes.size - offset)
                    output.write(bytes, offset, count)
                    output.flush()
                    offset += count
                    if (offset < bytes.size) Thread.sleep(12)
                }
                output.flush()
                Thread.sleep(350)
                socket.close()
                return@withContext
            } catch (error: Exception) {
                lastError = error
                // A failed connect or write closes that socket, ignoring close errors, and moves
                // on to the next factory.
                try { socket.close() } catch (_: Exception) {}
            }
        }
        // The message names the saved device, or a generic phrase when no name was saved, plus the
        // last error.
        val name = prefs.deviceName.ifBlank { "la impresora" }
        throw ThermalPrinterException("No se pudo imprimir en $name: ${lastError?.message ?: "error de conexión"}")
    }

    /**
     * Formats with US grouping and two decimals. For example, 1234.5 prints $1,234.50.
     */
    private fun money(value: Double): String = "$" + String.format(Locale.US, "%,.2f", value)

    /**
     * Blank input prints the current time. A value LocalDateTime can parse is reformatted as
     * dd/MM/yyyy HH:mm. Anything else keeps its first 16 characters with T replaced by a space, so
     * a value with an offset suffix still shows its date and minutes.
     */
    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        return try {
            LocalDateTime.parse(raw).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        } catch (_: Exception) {
            raw.take(16).replace('T', ' ')
        }
    }

    companion object {
        const val PAPER_WIDTH_MM = 50
        const val LABEL_HEIGHT_MM = 30
        /**
         * The normal-size line width that ThermalDocument uses for columns and separators.
         */
        const val CHARS_PER_LINE = 32
        /**
         * The standard Serial Port Profile UUID, used for both RFCOMM socket attempts.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
