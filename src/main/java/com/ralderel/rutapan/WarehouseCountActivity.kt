/*
 * Runs the warehouse step of closing a route: it loads one closing record by corte_id, counts each
 * product physically, and submits the counts with the cash reported by the driver. Each call to
 * render rebuilds the screen. It also resets the shared state: products, the unsold and retired
 * maps keyed by producto_id, and the counted set. Scanning, searching and the per-product dialog
 * write into that state, and renderProgress redraws the running comparison against the expected
 * quantities. The confirm method sends the maps to the server only once every loaded product is in
 * counted.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

class WarehouseCountActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    private lateinit var resultBox: LinearLayout
    private lateinit var progressBox: LinearLayout
    private lateinit var notesEdit: TextInputEditText
    private lateinit var moneyEdit: TextInputEditText
    private lateinit var deductionEdit: TextInputEditText
    /**
     * Comes from the launching intent and stays 0 when the corte_id extra is absent; both server
     * calls send it.
     */
    private var cutId = 0
    private var products: List<JSONObject> = emptyList()
    /**
     * Holds whole units per product. render seeds it with the expected value, so until a product
     * is counted its entry equals the expectation rather than a physical count.
     */
    private val unsold = linkedMapOf<Int, Int>()
    private val retired = linkedMapOf<Int, Int>()
    /**
     * Holds the ids saved through a dialog. Progress and the closing gate use its size, not the
     * map contents.
     */
    private val counted = linkedSetOf<Int>()
    private var cashExpected = 0.0

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed. A returned value goes through the same product lookup as manual search, and
     * then opens the count dialog directly.
     */
    private val scanner: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // A missing extra becomes an empty string, which is still passed to the lookup.
                val scanned = result.data?.getStringExtra("scanned_value").orEmpty()
                val product = findScannedProduct(scanned)
                if (product != null) {
                    editProduct(product)
                } else {
                    Ui.toast(this, "El código no corresponde a un producto de esta carga.")
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cutId = intent.getIntExtra("corte_id", 0)
        root = Ui.vertical(this)
        // Only the "almacen" role gets the warehouse navigation; every other role gets the admin
        // one. Both highlight the "bodega" section.
        val nav = if (session.role == "almacen") AppNavigation.warehouse(this, "bodega")
        else AppNavigation.admin(this, "bodega")
        setContentView(Ui.moduleScaffold(this, root, nav))
        load()
    }

    private fun load() {
        runApi {
            // The server response is rendered inside runApi, so a failed request never reaches
            // render and the current screen is left as it was.
            render(api.post("admin_detalle_cierre", JSONObject().put("corte_id", cutId)).getJSONObject("data"))
        }
    }

    private fun render(data: JSONObject) {
        // Clearing here means a reload discards every count captured so far, including ones the
        // user already saved.
        root.removeAllViews(); unsold.clear(); retired.clear(); counted.clear()
        val cut = data.getJSONObject("corte")
        products = data.array("productos")
        products.forEach {
            val id = it.getInt("producto_id")
            unsold[id] = it.optInt("esperado_no_vendido")
            retired[id] = it.optInt("producto_retirado_esperado")
        }
        // If efectivo_recibido is absent or not numeric, the server's dinero_esperado is used as
        // the default.
        cashExpected = cut.optDouble("efectivo_recibido", cut.optDouble("dinero_esperado"))
        root.addView(Ui.title(this, "Recepción y conteo"))
        root.addView(Ui.text(this, cut.optString("ruta_nombre") + " · " + cut.optString("repartidor_nombre")))
        root.addView(Ui.muted(this, "Cuenta por separado lo que regresa en la camioneta y el producto retirado/cambiado que vuelve de las tiendas."))
        root.addView(Ui.button(this, "Escanear producto para contar") {
            scanner.launch(Intent(this, QrScannerActivity::class.java).putExtra("mode", "product"))
        })
        val (searchLayout, searchInput) = Ui.field(this, "Buscar producto o código")
        root.addView(searchLayout)
        resultBox = Ui.vertical(this, 0)
        root.addView(resultBox)
        // Each keystroke re-runs the filter over all products, with no debounce.
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                renderResults(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        root.addView(Ui.sectionLabel(this, "Avance del conteo"))
        progressBox = Ui.vertical(this, 0)
        root.addView(progressBox)
        // Draws the initial "0/N" state; the dialogs call it again after each save.
        renderProgress()
        root.addView(Ui.sectionLabel(this, "Dinero"))
        root.addView(Ui.metric(this, "Efectivo esperado", money(cashExpected), "Transferencias y créditos ya están registrados en servidor."))
        val (moneyLayout, moneyInput) = Ui.field(this, "Efectivo que entrega el repartidor", android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
        moneyEdit = moneyInput
        // Prefills with the expected amount in Double.toString form, e.g. 1500.0 shows as
        // "1500.0". That already uses the dot format that confirm requires.
        moneyEdit.setText(cashExpected.toString())
        root.addView(moneyLayout)
        val (deductionLayout, deduction) = Ui.field(this, "Deducción autorizada (opcional)", android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
        deductionEdit = deduction
        root.addView(deductionLayout)
        val (notesLayout, notes) = Ui.field(this, "Observaciones del conteo")
        notesEdit = notes
        root.addView(notesLayout)
        root.addView(Ui.dangerButton(this, "Confirmar cierre definitivo") { confirm() })
    }

    /**
     * Lowercases, splits accented letters into base letter plus mark (NFD), then strips the marks.
     * That way "Jalapeño" and "jalapeno" compare equal, and surrounding spaces do not block a
     * match.
     */
    private fun normalize(raw: String): String {
        return java.text.Normalizer.normalize(raw.lowercase(), java.text.Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
    }

    private fun renderResults(query: String) {
        resultBox.removeAllViews()
        val needle = normalize(query)
        if (needle.isBlank()) {
            resultBox.addView(Ui.muted(this, "Escanea o busca un producto. Solo se muestran coincidencias para evitar saturar la pantalla."))
            return
        }
        // Name and barcode are joined into one string, so a single needle can hit either field.
        // The list is capped at the first 8 matches in product order.
        val matches = products.filter {
            normalize(it.optString("nombre") + " " + it.optString("codigo_barras")).contains(needle)
        }.take(8)
        if (matches.isEmpty()) {
            resultBox.addView(Ui.empty(this, "Sin coincidencias."))
            return
        }
        matches.forEach { product ->
            val id = product.getInt("producto_id")
            val box = Ui.vertical(this, 5)
            box.addView(Ui.subtitle(this, product.optString("nombre")))
            box.addView(Ui.muted(this, "Teórico camioneta: ${ProductQuantityFormatter.format(product, product.optInt("esperado_no_vendido"))} · Retirado esperado: ${ProductQuantityFormatter.format(product, product.optInt("producto_retirado_esperado"))}"))
            ProductQuantityFormatter.incompleteLabel(product, product.optInt("esperado_no_vendido"))?.let { box.addView(Ui.warningStatus(this, it)) }
            // Products already saved show a badge, and their button switches to review wording.
            // Both still open the same dialog, prefilled from the maps.
            if (id in counted) box.addView(Ui.status(this, "Contado", true))
            box.addView(Ui.compactButton(this, if (id in counted) "Revisar conteo" else "Capturar conteo") { editProduct(product) })
            resultBox.addView(Ui.card(this, box))
        }
    }

    /**
     * Resolves a scan in three tries. For the app's own prefixed format, it tries the numeric id
     * in the fourth pipe field, then the code in the fifth. As a fallback, the whole trimmed value
     * is compared with codigo_barras, ignoring case. For example, "RUTAPAN|PRODUCTO|a|12|X" first
     * looks for producto_id 12.
     */
    private fun findScannedProduct(raw: String): JSONObject? {
        val value = raw.trim()
        if (value.startsWith("RUTAPAN|PRODUCTO|")) {
            val parts = value.split('|')
            val id = parts.getOrNull(3)?.toIntOrNull()
            // An id match wins even if the code field would point to a different product.
            if (id != null) products.firstOrNull { it.optInt("producto_id") == id }?.let { return it }
            val code = parts.getOrNull(4).orEmpty()
            if (code.isNotBlank()) products.firstOrNull { it.optString("codigo_barras").equals(code, ignoreCase = true) }?.let { return it }
        }
        // Returns null when nothing matches; the scan callback then shows a toast instead of a
        // dialog.
        return products.firstOrNull { it.optString("codigo_barras").equals(value, ignoreCase = true) }
    }

    private fun editProduct(product: JSONObject) {
        val productId = product.getInt("producto_id")
        val expectedUnsold = product.optInt("esperado_no_vendido")
        val expectedRetired = product.optInt("producto_retirado_esperado")
        // Packaging decides which dialog is built: split box and loose-piece fields, or single
        // unit fields. Both store whole units in the same maps.
        val packaging = ProductQuantityFormatter.packaging(product)

        val box = Ui.vertical(this, 9)
        box.addView(Ui.subtitle(this, product.optString("nombre")))
        box.addView(Ui.muted(this, "Código: ${product.optString("codigo_barras", "—")}"))
        box.addView(Ui.text(this, "Teórico camioneta: ${ProductQuantityFormatter.format(product, expectedUnsold)}"))
        if (packaging.enabled) {
            box.addView(Ui.muted(this, ProductQuantityFormatter.totalPiecesLabel(expectedUnsold)))
        }
        ProductQuantityFormatter.incompleteLabel(product, expectedUnsold)?.let { box.addView(Ui.warningStatus(this, it)) }
        box.addView(Ui.text(this, "Retirado/cambio esperado: ${ProductQuantityFormatter.format(product, expectedRetired)}"))

        if (packaging.enabled) {
            // Prefill uses the previous count when one exists, otherwise the expectation. The
            // stored unit total is split into the boxes and loosePieces values shown in the
            // inputs.
            val currentRemaining = ProductQuantityFormatter.split(unsold[productId] ?: expectedUnsold, packaging.unitsPerBox)
            val currentRetired = ProductQuantityFormatter.split(retired[productId] ?: expectedRetired, packaging.unitsPerBox)

            val (remainingBoxesLayout, remainingBoxesInput) = Ui.field(this, "Cajas completas que regresan", android.text.InputType.TYPE_CLASS_NUMBER)
            val (remainingLooseLayout, remainingLooseInput) = Ui.field(this, "Piezas sueltas que regresan", android.text.InputType.TYPE_CLASS_NUMBER)
            remainingBoxesInput.setText(currentRemaining.boxes.toString())
            remainingLooseInput.setText(currentRemaining.loosePieces.toString())
            box.addView(remainingBoxesLayout)
            box.addView(remainingLooseLayout)
            box.addView(Ui.muted(this, "Caja de ${packaging.unitsPerBox} piezas"))

            val (retiredBoxesLayout, retiredBoxesInput) = Ui.field(this, "Cajas completas retiradas/cambiadas", android.text.InputType.TYPE_CLASS_NUMBER)
            val (retiredLooseLayout, retiredLooseInput) = Ui.field(this, "Piezas sueltas retiradas/cambiadas", android.text.InputType.TYPE_CLASS_NUMBER)
            retiredBoxesInput.setText(currentRetired.boxes.toString())
            retiredLooseInput.setText(currentRetired.loosePieces.toString())
            box.addView(retiredBoxesLayout)
            box.addView(retiredLooseLayout)

            AlertDialog.Builder(this)
                .setTitle("Conteo físico")
                .setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar conteo") { _, _ ->
                    val remainingBoxes = remainingBoxesInput.text?.toString()?.toIntOrNull() ?: 0
                    val remainingLoose = remainingLooseInput.text?.toString()?.toIntOrNull() ?: 0
                    val normalizedRemaining = ProductQuantityFormatter.normalize(remainingBoxes, remainingLoose, packaging.unitsPerBox)

                    val retiredBoxes = retiredBoxesInput.text?.toString()?.toIntOrNull() ?: 0
                    val retiredLoose = retiredLooseInput.text?.toString()?.toIntOrNull() ?: 0
                    val normalizedRetired = ProductQuantityFormatter.normalize(retiredBoxes, retiredLoose, packaging.unitsPerBox)

                    // Saving overwrites any earlier count for this product, so reopening a product
                    // replaces its numbers rather than adding to them.
                    unsold[productId] = normalizedRemaining.totalUnits
                    retired[productId] = normalizedRetired.totalUnits
                    counted.add(productId)
                    Ui.toast(this, "Inventario actualizado: ${ProductQuantityFormatter.format(product, normalizedRemaining.totalUnits)}")
                    renderProgress()
                }
                .show()
        } else {
            val (remainingLayout, remainingInput) = Ui.field(this, "Conteo físico que regresa en camioneta", android.text.InputType.TYPE_CLASS_NUMBER)
            // Shows the prior count if one exists, otherwise the expected amount.
            remainingInput.setText((unsold[productId] ?: expectedUnsold).toString())
            box.addView(remainingLayout)

            val (retiredLayout, retiredInput) = Ui.field(this, "Producto retirado/cambiado recibido", android.text.InputType.TYPE_CLASS_NUMBER)
            retiredInput.setText((retired[productId] ?: expectedRetired).toString())
            box.addView(retiredLayout)

            AlertDialog.Builder(this)
                .setTitle("Conteo físico")
                .setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar conteo") { _, _ ->
                    unsold[productId] = remainingInput.text?.toString()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    retired[productId] = retiredInput.text?.toString()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    counted.add(productId)
                    renderProgress()
                }
                .show()
        }
    }

    /**
     * Compares each counted product's stored units with its expected values. Products still
     * pending are left out of the difference list.
     */
    private fun renderProgress() {
        progressBox.removeAllViews()
        val total = products.size
        // Kept at zero or above, so the display never shows a negative pending count.
        val pending = (total - counted.size).coerceAtLeast(0)
        progressBox.addView(Ui.metricPair(this, "Productos contados", "${counted.size}/$total", "Pendientes", pending.toString()))
        if (counted.isEmpty()) {
            progressBox.addView(Ui.muted(this, "Todavía no se ha confirmado ningún conteo físico."))
            return
        }
        val changed = counted.mapNotNull { id ->
            val product = products.firstOrNull { it.optInt("producto_id") == id } ?: return@mapNotNull null
            // Positive means more than expected came back. For example, expected 10 and counted 7
            // gives -3, which is formatted by differenceLabel.
            val unsoldDifference = (unsold[id] ?: 0) - product.optInt("esperado_no_vendido")
            val retiredDifference = (retired[id] ?: 0) - product.optInt("producto_retirado_esperado")
            if (unsoldDifference == 0 && retiredDifference == 0) null else "${product.optString("nombre")}: camioneta ${ProductQuantityFormatter.differenceLabel(unsoldDifference)}; retirado ${ProductQuantityFormatter.differenceLabel(retiredDifference)}"
        }
        if (changed.isEmpty()) progressBox.addView(Ui.status(this, "Sin diferencias en lo contado", true))
        else {
            progressBox.addView(Ui.warningStatus(this, "${changed.size} producto(s) con diferencia"))
            // The header reports every differing product, but only the first 8 are listed.
            changed.take(8).forEach { progressBox.addView(Ui.muted(this, it)) }
        }
    }

    private fun confirm() {
        // Closing requires a saved count for as many products as were loaded. It stops with the
        // missing number, e.g. 12 products with 9 counted reports 3.
        if (counted.size < products.size) {
            val missing = products.size - counted.size
            Ui.toast(this, "Faltan $missing producto(s) por contar. Escanea o busca cada producto antes de cerrar.")
            return
        }
        val reportedCash = moneyEdit.text?.toString()?.toDoubleOrNull()
        if (reportedCash == null) {
            Ui.toast(this, "Captura el efectivo reportado con punto decimal.")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Cerrar ruta definitivamente")
            .setMessage("El conteo está completo. Se actualizará bodega y la ruta quedará finalizada.")
            .setNegativeButton("Revisar", null)
            .setPositiveButton("Confirmar") { _, _ ->
                val unsoldRows = JSONArray().apply {
                    products.forEach {
                        put(JSONObject().put("producto_id", it.getInt("producto_id")).put("cantidad", unsold[it.getInt("producto_id")] ?: 0))
                    }
                }
                val retiredRows = JSONArray().apply {
                    products.forEach {
                        put(JSONObject().put("producto_id", it.getInt("producto_id")).put("cantidad", retired[it.getInt("producto_id")] ?: 0))
                    }
                }
                val payload =
                    JSONObject()
                        .put("corte_id", cutId)
                        .put("dinero_reportado", reportedCash)
                        .put("no_vendido", unsoldRows)
                        .put("cambios_recibidos", retiredRows)
                        .put("observaciones", notesEdit.text?.toString().orEmpty())
                // The deduction key is added only when the field parses as a number; a blank or
                // invalid entry leaves it out of the payload entirely.
                deductionEdit.text
                    ?.toString()
                    ?.toDoubleOrNull()
                    ?.let { payload.put("deduccion_aplicada", it) }
                runApi {
                    // The reply's shortage figures are only shown in the toast; nothing else on
                    // this screen reads them.
                    val result = api.post("admin_confirmar_cierre", payload).getJSONObject("data")
                    Ui.toast(
                        this,
                        "Ruta cerrada. Diferencia efectivo ${
                            money(result.optDouble("faltante_efectivo"))
                        }; inventario ${
                            money(result.optDouble("faltante_inventario"))
                        }.",
                    )
                    // Leaves the screen only after the server confirms. On failure, runApi skips
                    // the rest of this block and the captured counts stay on screen.
                    finish()
                }
            }
            .show()
    }
}
