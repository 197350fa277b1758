/*
 * Lets a user record how much of each product is loaded onto one route's truck and send that load
 * to the server. onCreate reads the route id and builds the screen shell, then load fetches the
 * product catalogue and the route detail and hands both to render. render seeds the drafts map
 * from the route's prior load and builds the search, scan and summary views. Search results, the
 * scanner and summary cards all open editProduct, whose dialog writes into drafts and redraws the
 * summary. save turns every draft into the request items.
 */
package com.ralderel.rutapan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale

class RouteLoadActivity : BaseActivity() {
    /**
     * Taken from the "ruta_id" intent extra; it stays 0 when the extra is absent.
     */
    private var routeId = 0
    private lateinit var root: LinearLayout
    private lateinit var resultBox: LinearLayout
    private lateinit var summaryBox: LinearLayout
    private var products: List<JSONObject> = emptyList()
    /**
     * Working load keyed by product id. render clears it and adds one entry per catalogue product,
     * so every product has a draft. A draft whose total is 0 counts as not loaded.
     */
    private val drafts = linkedMapOf<Int, Draft>()

    /**
     * For packaged products, boxes and loose hold the split and total holds the units. Unpackaged
     * products keep boxes at 0 and loose equal to total.
     */
    private data class Draft(
        val boxes: Int = 0,
        val loose: Int = 0,
        val total: Int = 0
    )

    /**
     * Registered as a field initializer, so it already exists when onCreate runs; the launcher
     * must be registered before the activity starts.
     */
    private val scanner: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing extra becomes an empty string and still goes through the same lookup.
            val raw = result.data?.getStringExtra("scanned_value").orEmpty()
            val product = findScannedProduct(raw)
            if (product != null) editProduct(product)
            else Ui.toast(this, "El código escaneado no corresponde a un producto activo de esta empresa.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeId = intent.getIntExtra("ruta_id", 0)
        root = Ui.vertical(this)
        // The session role picks the navigation: the warehouse menu for "almacen", the admin menu
        // otherwise.
        val nav = if (session.role == "almacen") AppNavigation.warehouse(this, "bodega")
        else AppNavigation.admin(this, "rutas")
        setContentView(Ui.moduleScaffold(this, root, nav))
        load()
    }

    /**
     * The catalogue is fetched first and the route detail second. render needs both, so it runs
     * only after both calls return.
     */
    private fun load() = runApi {
        val boot = api.post("bootstrap").getJSONObject("data")
        BusinessIdentity.absorb(boot, session)
        val detail = api.post("admin_detalle_ruta", JSONObject().put("ruta_id", routeId))
            .getJSONObject("data")
        render(boot, detail)
    }

    private fun render(boot: JSONObject, detail: JSONObject) {
        root.removeAllViews()
        drafts.clear()
        products = boot.array("productos")
        val route = detail.getJSONObject("ruta")
        // Prior load lines indexed by product id; if an id repeats, associateBy keeps the last
        // line. Products with no line start at a total of 0.
        val priorLoadById = detail.array("carga").associateBy { it.getInt("producto_id") }
        products.forEach { product ->
            val id = product.getInt("id")
            val prior = priorLoadById[id]
            val packaging = ProductQuantityFormatter.packaging(product)
            val total = prior?.optInt("cantidad_cargada") ?: 0
            val draft = if (packaging.enabled) {
                // A box/loose split is only looked for when the prior line carries at least one of
                // the two split fields.
                val hasExplicit = prior?.has("cantidad_cajas_cargadas") == true ||
                    prior?.has("cantidad_unidades_sueltas_cargadas") == true
                val explicit = ProductQuantityFormatter.normalize(
                    prior?.optInt("cantidad_cajas_cargadas") ?: 0,
                    prior?.optInt("cantidad_unidades_sueltas_cargadas") ?: 0,
                    packaging.unitsPerBox
                )
                // Explicit box/loose values are trusted only when they add up to the loaded total
                val split = if (hasExplicit && explicit.totalUnits == total) explicit
                else ProductQuantityFormatter.split(total, packaging.unitsPerBox)
                Draft(split.boxes, split.loosePieces, split.totalUnits)
            } else Draft(0, total, total)
            drafts[id] = draft
        }

        root.addView(Ui.title(this, "Carga de camioneta"))
        root.addView(Ui.text(this, route.optString("nombre", "Ruta #$routeId") + " · " + route.optString("repartidor_nombre")))
        root.addView(Ui.muted(this, "Los productos por caja se capturan como cajas completas y piezas sueltas. El servidor conserva el inventario en piezas."))
        root.addView(Ui.button(this, "Escanear QR o código de producto") {
            scanner.launch(Intent(this, QrScannerActivity::class.java).putExtra("mode", "product"))
        })
        val (searchLayout, search) = Ui.field(this, "Buscar producto o código")
        root.addView(searchLayout)
        resultBox = Ui.vertical(this, 0)
        root.addView(resultBox)
        // Each keystroke rebuilds the result list. resultBox stays empty until the first text
        // change, because renderResults is not called at setup.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderResults(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        root.addView(Ui.sectionLabel(this, "Carga capturada"))
        summaryBox = Ui.vertical(this, 0)
        root.addView(summaryBox)
        // Drawn from the seeded drafts, so a load the route already had shows before any edit.
        renderSummary()
        root.addView(Ui.button(this, "Guardar carga de camioneta") { save() })
    }

    /**
     * Lowercases with the root locale, decomposes to NFD and strips the combining marks, so
     * accented and plain spellings compare equal. For example " Pán " becomes "pan".
     */
    private fun normalize(value: String): String = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .trim()

    private fun renderResults(queryRaw: String) {
        resultBox.removeAllViews()
        val query = normalize(queryRaw)
        if (query.isBlank()) {
            resultBox.addView(Ui.muted(this, "Escribe parte del nombre o código para mostrar coincidencias."))
            return
        }
        // Matches against the name and barcode joined by a space, and keeps at most the first 8
        // hits in catalogue order.
        val matches = products.filter {
            normalize(it.optString("nombre") + " " + it.optString("codigo_barras")).contains(query)
        }.take(8)
        if (matches.isEmpty()) {
            resultBox.addView(Ui.empty(this, "No se encontraron productos."))
            return
        }
        matches.forEach { product ->
            val id = product.getInt("id")
            // The empty Draft fallback only matters for ids that render did not seed.
            val draft = drafts[id] ?: Draft()
            val body = Ui.vertical(this, 6)
            body.addView(Ui.subtitle(this, product.optString("nombre")))
            val packaging = ProductQuantityFormatter.packaging(product)
            body.addView(Ui.muted(this, "Código: " + product.optString("codigo_barras", "—") + " · Bodega: " + ProductQuantityFormatter.format(product, product.optInt("stock_bodega"))))
            if (packaging.enabled) body.addView(Ui.muted(this, "Caja de ${packaging.unitsPerBox} piezas"))
            if (draft.total > 0) body.addView(Ui.status(this, ProductQuantityFormatter.format(product, draft.total), true))
            body.addView(Ui.compactButton(this, if (draft.total > 0) "Editar carga" else "Agregar a carga") {
                editProduct(product)
            })
            resultBox.addView(Ui.card(this, body))
        }
    }

    /**
     * Lookup order is the id in field 3 of a product payload, then the barcode in field 4, then
     * the whole trimmed value as a barcode. For "RUTAPAN|PRODUCTO|a|7|b", split gives parts[3] =
     * "7", so product 7 is tried first.
     */
    private fun findScannedProduct(raw: String): JSONObject? {
        val value = raw.trim()
        // Product QR payload: RUTAPAN|PRODUCTO|<x>|<id>|<barcode>
        if (value.startsWith("RUTAPAN|PRODUCTO|")) {
            val parts = value.split('|')
            val productId = parts.getOrNull(3)?.toIntOrNull()
            // A non-numeric or unknown id does not stop the search; it falls through to the
            // barcode checks.
            if (productId != null) products.firstOrNull { it.optInt("id") == productId }?.let { return it }
            val code = parts.getOrNull(4).orEmpty()
            if (code.isNotBlank()) products.firstOrNull { it.optString("codigo_barras").equals(code, ignoreCase = true) }?.let { return it }
        }
        // Also reached when a product payload's id and barcode both fail; barcodes compare
        // case-insensitively.
        return products.firstOrNull { it.optString("codigo_barras").equals(value, ignoreCase = true) }
    }

    /**
     * Opens a dialog prefilled from the product's current draft. Cancel changes nothing. Quitar
     * stores a zero draft, which stays in the map and is sent as zeros on save.
     */
    private fun editProduct(product: JSONObject) {
        val id = product.getInt("id")
        val current = drafts[id] ?: Draft()
        val packaging = ProductQuantityFormatter.packaging(product)
        val content = Ui.vertical(this, 10)
        content.addView(Ui.subtitle(this, product.optString("nombre")))
        content.addView(Ui.muted(this, "Código: ${product.optString("codigo_barras", "—")} · Stock bodega: ${ProductQuantityFormatter.format(product, product.optInt("stock_bodega"))}"))
        // Both fields are always created, but the loose field is only shown for packaged products.
        // For unpackaged products the single field holds total pieces.
        val (quantityLayout, quantityEdit) = Ui.field(this, if (packaging.enabled) "Cajas completas" else "Piezas", InputType.TYPE_CLASS_NUMBER)
        val (looseLayout, looseEdit) = Ui.field(this, "Piezas sueltas", InputType.TYPE_CLASS_NUMBER)
        if (packaging.enabled) {
            quantityEdit.setText(current.boxes.toString())
            looseEdit.setText(current.loose.toString())
            content.addView(quantityLayout)
            content.addView(looseLayout)
            content.addView(Ui.muted(this, "${packaging.unitsPerBox} piezas por caja. Si capturas piezas de más, RutaPan las convertirá automáticamente a cajas completas."))
        } else {
            quantityEdit.setText(current.total.toString())
            content.addView(quantityLayout)
        }
        AlertDialog.Builder(this)
            .setTitle("Capturar carga")
            .setView(content)
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Quitar") { _, _ ->
                drafts[id] = Draft()
                // Only the summary is redrawn; result cards that are already shown keep their old
                // status until the search text changes.
                renderSummary()
            }
            .setPositiveButton("Aplicar") { _, _ ->
                val draft = if (packaging.enabled) {
                    // Empty, non-numeric or out-of-range Int input gives null from toIntOrNull and
                    // becomes 0; negative input is raised to 0 before normalizing.
                    val normalized = ProductQuantityFormatter.normalize(
                        quantityEdit.text?.toString()?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                        looseEdit.text?.toString()?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                        packaging.unitsPerBox
                    )
                    Draft(normalized.boxes, normalized.loosePieces, normalized.totalUnits)
                } else {
                    val total = quantityEdit.text?.toString()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    Draft(0, total, total)
                }
                drafts[id] = draft
                // The confirmation toast with the formatted quantity and total pieces is shown
                // only for packaged products.
                if (packaging.enabled) {
                    Ui.toast(this, "Carga: " + ProductQuantityFormatter.format(product, draft.total) + " · " + ProductQuantityFormatter.totalPiecesLabel(draft.total))
                }
                renderSummary()
            }
            .show()
    }

    private fun renderSummary() {
        summaryBox.removeAllViews()
        // Zero drafts are left out, so a product removed with Quitar disappears from the summary.
        val selected = drafts.filterValues { it.total > 0 }
        if (selected.isEmpty()) {
            summaryBox.addView(Ui.empty(this, "La camioneta todavía no tiene productos capturados."))
            return
        }
        // Sorted by product name looked up in the catalogue. An id with no catalogue product sorts
        // as a null name and is then skipped by the return@forEach below.
        selected.entries.sortedBy { entry -> products.firstOrNull { it.optInt("id") == entry.key }?.optString("nombre") }.forEach { (id, draft) ->
            val product = products.firstOrNull { it.optInt("id") == id } ?: return@forEach
            val body = Ui.vertical(this, 5)
            body.addView(Ui.subtitle(this, product.optString("nombre")))
            body.addView(Ui.amount(this, ProductQuantityFormatter.format(product, draft.total)))
            if (ProductQuantityFormatter.packaging(product).enabled) {
                body.addView(Ui.muted(this, ProductQuantityFormatter.totalPiecesLabel(draft.total)))
            }
            body.addView(Ui.compactButton(this, "Editar") { editProduct(product) })
            summaryBox.addView(Ui.card(this, body))
        }
    }

    /**
     * Builds one item for every catalogue product, including products at zero. Packaged products
     * send cantidad_cajas and cantidad_unidades; the others send cantidad.
     */
    private fun save() {
        val items = JSONArray()
        products.forEach { product ->
            val id = product.getInt("id")
            val draft = drafts[id] ?: Draft()
            val packaging = ProductQuantityFormatter.packaging(product)
            val item = JSONObject().put("producto_id", id)
            if (packaging.enabled) {
                item.put("cantidad_cajas", draft.boxes)
                    .put("cantidad_unidades", draft.loose)
            } else {
                item.put("cantidad", draft.total)
            }
            items.put(item)
        }
        // The items are already built at this point, but no request is made when every draft is
        // zero.
        if (drafts.values.none { it.total > 0 }) {
            Ui.toast(this, "Captura al menos un producto.")
            return
        }
        runApi {
            val body = JSONObject().put("ruta_id", routeId).put("items", items)
            // The success toast and finish follow the post inside the same runApi block, so they
            // run only after the post returns.
            api.post("admin_cargar_ruta", body)
            Ui.toast(this, "Carga guardada correctamente.")
            finish()
        }
    }
}
