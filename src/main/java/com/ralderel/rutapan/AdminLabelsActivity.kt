/*
 * Lists products and clients from the "admin_etiquetas_termicas" endpoint and sends 50×30 thermal
 * labels for them. load() fills both lists and calls render(), which rebuilds the whole screen:
 * printer card, type toggle, search field, results container. After that, typing only calls
 * renderResults(), which redraws the list. The shared fields currentType and query drive
 * filtered(), which feeds both the on-screen list and bulk printing. Each print path checks
 * printerPrefs.configured, launches a coroutine on lifecycleScope that calls
 * ThermalPrinterManager, and reports the outcome by toast.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdminLabelsActivity : BaseActivity() {
    /**
     * Holds everything render() builds and is cleared on every render.
     */
    private lateinit var root: LinearLayout
    /**
     * Replaced by a fresh container on each render(), so renderResults() always draws into the one
     * currently attached.
     */
    private lateinit var results: LinearLayout

    private var products: List<JSONObject> = emptyList()
    private var clients: List<JSONObject> = emptyList()
    /**
     * Only "productos" is tested explicitly; any other value is handled as clients when choosing
     * the list, the row layout and the printed type.
     */
    private var currentType = "productos"
    /**
     * Lives outside the view so the rebuilt search field can restore the text after render() or a
     * type switch.
     */
    private var query = ""

    private val printer by lazy { ThermalPrinterManager(this) }
    private val printerPrefs by lazy { ThermalPrinterPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.admin(this, "printer")))
        load()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the printer name and format after returning from PrinterSettingsActivity. On
        // the first resume the lists are still empty, so nothing renders before load() has
        // assigned data.
        if (this::root.isInitialized && (products.isNotEmpty() || clients.isNotEmpty())) {
            render()
        }
    }

    private fun load() = runApi {
        // Both lists come from one response and are assigned before render(), which reads them
        // through filtered().
        val data = api.post("admin_etiquetas_termicas").getJSONObject("data")
        products = data.array("productos")
        clients = data.array("clientes")
        render()
    }

    private fun render() {
        // Rebuilding from scratch is what lets the toggle buttons show the new selected state.
        root.removeAllViews()

        root.addView(Ui.heroTitle(this, "Etiquetas térmicas"))
        root.addView(Ui.muted(this, "Etiquetas de 50 × 30 mm. Productos: descripción + QR, código de barras o ambos según Configuración. Clientes: nombre + QR."))

        val savedName = printerPrefs.deviceName
        root.addView(Ui.card(this, Ui.vertical(this, 5).apply {
            addView(Ui.infoRow(this@AdminLabelsActivity, "Impresora", value = if (savedName.isBlank()) "Sin configurar" else savedName))
            addView(Ui.infoRow(this@AdminLabelsActivity, "Formato producto", value = printerPrefs.productLabelFormatLabel()))
            addView(Ui.secondaryButton(this@AdminLabelsActivity, "Configurar impresora y etiquetas") {
                startActivity(Intent(this@AdminLabelsActivity, PrinterSettingsActivity::class.java))
            })
        }))

        root.addView(Ui.horizontal(this, 8).apply {
            addView(Ui.compactButton(this@AdminLabelsActivity, "Productos", currentType == "productos") {
                currentType = "productos"; render()
            })
            addView(Ui.compactButton(this@AdminLabelsActivity, "Clientes", currentType == "clientes") {
                currentType = "clientes"; render()
            })
        })

        val field = Ui.field(this, "Buscar por nombre o código")
        // The text is restored before the watcher is attached, so this setText does not trigger an
        // extra renderResults().
        field.second.setText(query)
        // Puts the cursor at the end of the restored query; a null text gives position 0.
        field.second.setSelection(field.second.text?.length ?: 0)
        root.addView(field.first)
        // The watcher redraws only the results, not the whole screen, so the field keeps focus
        // while the user types.
        field.second.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s?.toString().orEmpty()
                renderResults()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        root.addView(Ui.button(this, "Imprimir todas las visibles") { printVisible() })
        results = Ui.vertical(this, 0)
        root.addView(results)
        renderResults()
    }

    private fun renderResults() {
        // Guards against a call before the first render() has created the results container.
        if (!this::results.isInitialized) return
        results.removeAllViews()
        // At most 80 cards are built, to keep the list light. printVisible() still prints every
        // match.
        val rows = filtered().take(80)
        if (rows.isEmpty()) {
            results.addView(Ui.empty(this, "No hay coincidencias."))
            return
        }
        rows.forEach { row ->
            val content = Ui.vertical(this, 5).apply {
                addView(Ui.subtitle(this@AdminLabelsActivity, labelDescription(row, "Registro")))
                if (currentType == "productos") {
                    // A product with neither barcode nor code shows "—" here, while printing gets
                    // an empty barcode payload.
                    val barcode = barcodePayload(row).ifBlank { "—" }
                    addView(Ui.muted(this@AdminLabelsActivity, "Código de barras: $barcode"))
                    addView(Ui.muted(this@AdminLabelsActivity, "Formato: ${printerPrefs.productLabelFormatLabel()}"))
                } else {
                    val code = row.optString("codigo", "")
                    addView(Ui.muted(this@AdminLabelsActivity, code))
                }
                addView(Ui.compactButton(this@AdminLabelsActivity, "Imprimir 1 etiqueta 50×30") {
                    printOne(row)
                })
                if (currentType == "productos") {
                    addView(Ui.compactButton(this@AdminLabelsActivity, "Imprimir varias de este producto") {
                        askProductCopies(row)
                    })
                }
            }
            results.addView(Ui.card(this, content))
        }
        // filtered() is computed again here to find out whether more matches exist than were
        // drawn.
        if (filtered().size > 80) {
            results.addView(Ui.muted(this, "Se muestran 80 resultados. Usa el buscador para reducir la lista."))
        }
    }

    /**
     * Example: query " Café" normalizes to "cafe" and matches a row named "CAFÉ Molido" with code
     * "C1", whose text normalizes to "cafe molido c1  ". A blank query returns the whole list for
     * the current type.
     */
    private fun filtered(): List<JSONObject> {
        val source = if (currentType == "productos") products else clients
        val q = normalize(query)
        if (q.isBlank()) return source
        return source.filter {
            // Name, code and barcode are joined with spaces, so one query can match any of them.
            // Missing keys contribute an empty string.
            normalize(it.optString("nombre") + " " + it.optString("codigo") + " " + it.optString("codigo_barras")).contains(q)
        }
    }

    private fun askProductCopies(row: JSONObject) {
        // Checked before the dialog opens, so the user is not asked for a quantity that cannot be
        // printed.
        if (!printerPrefs.configured) {
            Ui.toast(this, "Configura una impresora primero.")
            return
        }
        // The numeric keyboard limits input to digits, and the preset "2" is selected on focus so
        // typing replaces it.
        val quantity = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("2")
            hint = "Cantidad de etiquetas"
            setSelectAllOnFocus(true)
        }
        val content = Ui.vertical(this, 6).apply {
            addView(Ui.muted(this@AdminLabelsActivity, "Producto: ${labelDescription(row, "Producto")}"))
            addView(Ui.muted(this@AdminLabelsActivity, "Formato: ${printerPrefs.productLabelFormatLabel()}"))
            addView(quantity)
            addView(Ui.muted(this@AdminLabelsActivity, "Escribe de 1 a 999. Se imprimirá la misma etiqueta 50×30 consecutivamente."))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Cantidad de etiquetas")
            .setView(content)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Imprimir") { _, _ ->
                val count = quantity.text?.toString()?.trim()?.toIntOrNull() ?: 0
                // Empty or unparsable text becomes 0 and is rejected, as is "1000"; only 1 through
                // 999 reach printCopies().
                if (count !in 1..999) {
                    Ui.toast(this, "Captura una cantidad entre 1 y 999.")
                    return@setPositiveButton
                }
                printCopies(row, count)
            }
            .show()
    }

    private fun printCopies(row: JSONObject, quantity: Int) {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Configura una impresora primero.")
            return
        }
        // The print runs in a coroutine tied to the activity's lifecycle. Any exception is shown
        // through its message, or through a fixed Spanish fallback when the message is null.
        lifecycleScope.launch {
            try {
                // Shown before sending, because a large quantity can keep the printer call running
                // for a while.
                Ui.toast(this@AdminLabelsActivity, "Enviando $quantity etiqueta(s)…")
                printer.printCopies(
                    description = labelDescription(row, "Producto"),
                    qrPayload = row.optString("qr"),
                    barcodePayload = barcodePayload(row),
                    type = "Producto",
                    quantity = quantity
                )
                Ui.toast(this@AdminLabelsActivity, "$quantity etiqueta(s) enviadas.")
            } catch (e: Exception) {
                Ui.toast(this@AdminLabelsActivity, e.message ?: "No fue posible imprimir las etiquetas.")
            }
        }
    }

    private fun printOne(row: JSONObject) {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Configura una impresora primero.")
            return
        }
        lifecycleScope.launch {
            try {
                // The type is read from currentType when the button is tapped. Clients always get
                // an empty barcode.
                val type = if (currentType == "productos") "Producto" else "Cliente"
                printer.printLabel(
                    description = labelDescription(row, "Registro"),
                    qrPayload = row.optString("qr"),
                    barcodePayload = if (type == "Producto") barcodePayload(row) else "",
                    type = type
                )
                Ui.toast(this@AdminLabelsActivity, "Etiqueta enviada.")
            } catch (e: Exception) {
                Ui.toast(this@AdminLabelsActivity, e.message ?: "No fue posible imprimir.")
            }
        }
    }

    private fun printVisible() {
        val rows = filtered()
        // An empty match list is reported before the printer check, so that message wins when both
        // apply.
        if (rows.isEmpty()) {
            Ui.toast(this, "No hay etiquetas para imprimir.")
            return
        }
        if (!printerPrefs.configured) {
            Ui.toast(this, "Configura una impresora primero.")
            return
        }
        val type = if (currentType == "productos") "Producto" else "Cliente"
        lifecycleScope.launch {
            try {
                // Each Triple is description, QR payload, barcode. Every row in the current filter
                // is included, not only the 80 drawn.
                val labels = rows.map {
                    Triple(labelDescription(it, "Registro"), it.optString("qr"), if (type == "Producto") barcodePayload(it) else "")
                }
                printer.printLabels(labels, type)
                Ui.toast(this@AdminLabelsActivity, "${rows.size} etiqueta(s) enviadas.")
            } catch (e: Exception) {
                Ui.toast(this@AdminLabelsActivity, e.message ?: "No fue posible imprimir.")
            }
        }
    }

    /**
     * Example: codigo_barras "  " and codigo " A12 " give "A12"; a non-blank codigo_barras always
     * wins.
     */
    private fun barcodePayload(row: JSONObject): String =
        row.optString("codigo_barras").trim().ifBlank { row.optString("codigo").trim() }

    /**
     * The fallback covers both an absent "nombre" key and a blank one, so "   " becomes the
     * fallback.
     */
    private fun labelDescription(row: JSONObject, fallback: String): String =
        row.optString("nombre", fallback).trim().ifBlank { fallback }

    // Lowercases and strips diacritics so searches ignore accents.
    private fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(Locale.getDefault()), Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").trim()
}
