/*
 * Runs a three-step visit at a route stop. The user records the client's inventory count,
 * withdrawals and replacements, then a sale from truck stock, then the payment. The visit is then
 * queued for sync and a receipt is shown. Preparation data comes from the offline store when it
 * exists, otherwise from the preparar_visita_v2 call. render turns that data into one ProductEntry
 * per product, and each entry's EditText fields hold the quantities that every calculation reads.
 * Any edit to a watched field or spinner runs refreshAll, which recomputes status lines, summaries
 * and totals through VisitCalculator, and each step's continue button runs a cumulative validator
 * before showStep switches panels. Saving builds a JSON payload, queues it (wrapped with the
 * prospect draft for a new local client), applies it locally, tries a sync and shows a receipt
 * built from the payload's offline summary.
 */
package com.ralderel.rutapan

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all visit state in fields for the life of the activity. The lateinit views are created by
 * render and the panel builders, so methods that can run before or without them check
 * isInitialized first. This matters when there are no products, because the preview, search and
 * summary views of the changes panel are then never created.
 */
class SaleChangeActivity : BaseActivity() {
    // Nested helper types: the product entry data holder, a spinner selection listener
    // that forwards to a callback, and the visit step enum with its titles and help text.
    private data class ProductEntry(
        val id: Int,
        val name: String,
        val price: Double,
        val catalogUnitPrice: Double,
        val allowsBoxSale: Boolean,
        val unitsPerBox: Int,
        val boxPrice: Double,
        val catalogBoxPrice: Double,
        val routeSpecialPrice: Boolean,
        val promotions: List<PromotionRule>,
        val truckBefore: Int,
        val recordedClientBefore: Int,
        val clientBefore: EditText,
        val retired: EditText,
        val replaced: EditText,
        val soldBoxes: EditText,
        val newSale: EditText,
        val boxMode: Spinner,
        val replacedFromSoldBox: EditText,
        val reason: EditText,
        val changeStatus: TextView,
        val saleStatus: TextView
    )
    /**
     * Adapts the spinner's two-callback listener to a single lambda so that a new selection can
     * trigger a refresh; losing the selection does nothing.
     */
    private class SimpleItemSelectedListener(
        private val onChange: () -> Unit
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onChange()
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
    /**
     * The three steps in the order they are shown. number fills the badge text and title and help
     * fill the header when showStep switches panels; the badge hard-codes 3 as the total.
     */
    private enum class VisitStep(
        val number: Int,
        val title: String,
        val help: String
    ) {
        CHANGES(1, "Cambios y Retiros", "Selecciona un producto y captura únicamente lo que vas a retirar o reponer."),
        SALE(2, "Venta", "Busca el producto que el cliente compra y captura cajas o piezas."),
        PAYMENT(3, "Cobro y Pago", "Confirma el total y elige la forma de pago del cliente.")
    }

    private lateinit var root: LinearLayout
    private lateinit var scrollView: ScrollView
    /**
     * Holds one entry per product, in the order the preparation data lists them, and render clears
     * and refills it. Every calculation, summary, validation and payload walks this list, so its
     * EditText objects are the only store of the typed quantities.
     */
    private val entries = mutableListOf<ProductEntry>()
    private var routeId = 0
    private var stopId = 0
    private var clientId = 0
    private var clientName = ""
    /**
     * Set from the preparation data before render runs. It enables the credit field and decides
     * whether the credit button, the credit row and the pending-to-credit button are built at all.
     */
    private var creditAllowed = false
    /**
     * The client's balance in favour, taken from the preparation. The card for applying it is
     * added only when the balance exceeds 0.001, and the value goes to the calculator together
     * with the amount typed in appliedCredit.
     */
    private var availableClientCredit = 0.0
    private lateinit var appliedCredit: EditText
    private lateinit var paymentSummary: TextView
    private lateinit var paymentPanel: LinearLayout
    private lateinit var transferReference: EditText
    private lateinit var paymentDetail: TextView
    private lateinit var notes: EditText
    private var localProspectUuid = ""
    private var prospectDraft: JSONObject? = null
    /**
     * Becomes true once the visit has been queued together with the prospect draft. Until then,
     * cancelling or pressing back deletes the temporary local stop for the new client.
     */
    private var localProspectCommitted = false
    private var currentStep = VisitStep.CHANGES
    /**
     * Defaults to true and is overwritten from the preparation data, where a missing key also
     * gives true. It is only passed on to the calculator.
     */
    private var salesAddToClientInventory = true
    private lateinit var cash: EditText
    private lateinit var credit: EditText
    private lateinit var transfer: EditText
    private lateinit var changeMovementSummary: LinearLayout
    private lateinit var changeSearch: EditText
    private lateinit var changeSearchResults: LinearLayout
    private lateinit var changeSelectedContainer: LinearLayout
    private lateinit var changeUnitsPreview: TextView
    private lateinit var changeValuePreview: TextView
    private lateinit var changesPanel: LinearLayout
    private lateinit var paymentAdvanced: LinearLayout
    /**
     * Tracks the toggle for the manual payment split, which starts hidden; each tap of its button
     * flips it.
     */
    private var paymentAdvancedVisible = false
    private lateinit var paymentMethodStatus: TextView
    /**
     * Set the first time the payment step is shown, so the automatic fill with cash runs only
     * once. Later returns to the step keep whatever amounts the user typed.
     */
    private var paymentPrepared = false
    private lateinit var saleEmpty: View
    private lateinit var saleMovementSummary: LinearLayout
    private lateinit var salePanel: LinearLayout
    private lateinit var salePreview: TextView
    private lateinit var saleSearch: EditText
    private lateinit var saleSearchResults: LinearLayout
    private lateinit var saleSelectedContainer: LinearLayout
    /**
     * Product ids chosen through each panel's search or summary. They only decide which choice is
     * drawn as selected and are not used when computing totals.
     */
    private var selectedChangeProductId: Int? = null
    private var selectedSaleProductId: Int? = null
    private lateinit var stepHelp: TextView
    private lateinit var stepIndicator: TextView
    private lateinit var stepTitle: TextView

    /**
     * Reads the stop identifiers from the launching intent; a missing number becomes 0 and a
     * missing name or prospect uuid becomes an empty string. It then builds the scrollable root
     * and starts loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeId = intent.getIntExtra("ruta_id", 0)
        stopId = intent.getIntExtra("parada_id", 0)
        clientId = intent.getIntExtra("cliente_id", 0)
        clientName = intent.getStringExtra("cliente_nombre").orEmpty()
        localProspectUuid = intent.getStringExtra("local_prospect_uuid").orEmpty()
        // A prospect draft that fails to parse becomes null. Saving then takes the plain visit
        // path even when a prospect uuid is present, but cancelling still removes the local stop.
        prospectDraft = intent.getStringExtra("prospecto_json")?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }
        // render fills root. The scroll view wraps root so that showStep can scroll back to the
        // top after each panel switch.
        root = Ui.vertical(this)
        root.setBackgroundColor(Color.parseColor("#F7F9FC"))
        scrollView = Ui.scroll(this, root)
        scrollView.setBackgroundColor(Color.parseColor("#F7F9FC"))
        setContentView(scrollView)
        load()
    }

    /**
     * Prefers the preparation stored on the phone so the visit can be captured without a
     * connection; the server is asked only when none is stored. In both sources an ya_registrada
     * flag stops capture.
     */
    private fun load() {
        val offline = offlineStore.getPreparation(stopId)
        if (offline != null) {
            // When the stored preparation is already marked registered, the screen shows a message
            // and a return button, and no fields, panels or receipt are built.
            if (offline.optBoolean("ya_registrada")) {
                root.removeAllViews()
                root.addView(Ui.title(this, "Visita ya registrada"))
                root.addView(Ui.text(this, "Esta visita ya quedó guardada en el teléfono y está sincronizada o pendiente de sincronizar."))
                root.addView(Ui.button(this, "Volver a la ruta") { finish() })
                return
            }
            loadPreparation(offline, true)
            return
        }
        // The server request sends the route, stop and client ids. A response marked registered
        // opens its visita object as a recovered receipt instead of starting capture.
        runApi {
            val body = JSONObject()
                .put("ruta_id", routeId)
                .put("parada_id", stopId)
                .put("cliente_id", clientId)
            val data = api.post("preparar_visita_v2", body).getJSONObject("data")
            if (data.optBoolean("ya_registrada")) { showReceipt(data.getJSONObject("visita"), true); return@runApi }
            loadPreparation(data, false)
        }
    }

    /**
     * Copies the client settings out of the preparation before render, because render and
     * buildPaymentPanel read creditAllowed and availableClientCredit while building. The client
     * name from the data replaces the one from the intent only when the key is present.
     */
    private fun loadPreparation(data: JSONObject, offline: Boolean) {
        BusinessIdentity.absorb(data, session)
        clientName = data.optString("cliente_nombre", clientName)
        creditAllowed = data.optBoolean("credito_permitido")
        availableClientCredit = data.optDouble("saldo_favor_disponible")
        salesAddToClientInventory = data.optBoolean("ventas_suman_inventario_cliente", true)
        render(data.array("productos"))
        // Index 1 places the offline note just after the hero title that render adds first, above
        // the client card.
        if (offline) root.addView(Ui.muted(this, "Datos cargados desde la ruta temporal. La visita puede guardarse sin internet."), 1)
    }

    /**
     * Creates a digits-only field with the given value already selected, so the first keystroke
     * replaces it. Fields are created before any watcher is attached, so this setText does not
     * trigger refreshAll.
     */
    private fun numberField(value: Int = 0) = Ui.decorateInput(this, EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value.toString())
        selectAll()
    })

    /**
     * A decimal amount field that starts at 0.00. The fill methods write amounts back through
     * formatAmount, so doubleOf can always parse them.
     */
    private fun moneyField() = Ui.decorateInput(this, EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText("0.00")
        selectAll()
    })

    /**
     * Stacks a label, the field and an optional note in one column; a blank note adds nothing.
     */
    private fun labeledField(label: String, field: EditText, note: String = ""): LinearLayout {
        return Ui.vertical(this, gap = 0).apply {
            addView(Ui.formLabel(this@SaleChangeActivity, label))
            addView(field)
            if (note.isNotBlank()) addView(Ui.muted(this@SaleChangeActivity, note))
        }
    }

    /**
     * Same layout as labeledField, except that the field goes to Ui.quantityStepper and the view
     * it returns is added in place of the bare field.
     */
    private fun labeledQuantity(label: String, field: EditText, note: String = ""): LinearLayout {
        return Ui.vertical(this, gap = 0).apply {
            addView(Ui.formLabel(this@SaleChangeActivity, label))
            addView(Ui.quantityStepper(this@SaleChangeActivity, field))
            if (note.isNotBlank()) addView(Ui.muted(this@SaleChangeActivity, note))
        }
    }

    /**
     * Rebuilds the whole screen from the product list: header, step badge, one ProductEntry per
     * product, the payment fields and then the three panels. The money fields must exist before
     * buildPaymentPanel adds them, and the panels must exist before showStep changes their
     * visibility.
     */
    private fun render(products: List<JSONObject>) {
        root.removeAllViews()
        entries.clear()

        val title = Ui.heroTitle(this, "Visita al Cliente")
        root.addView(title)

        root.addView(
            Ui.card(
                this,
                Ui.infoRow(
                    this,
                    clientName.ifBlank { "Cliente" },
                    "Venta, cambios y cobro"
                )
            )
        )

        // showStep overwrites the badge text, and for the same reason the title and help start
        // empty.
        stepIndicator = Ui.badge(this, "PASO 1 DE 3", "#2E68EE", "#DDEAFF")
        stepTitle = Ui.subtitle(this, "").apply { setPadding(0, 0, 0, 0) }
        stepHelp = Ui.muted(this, "")

        root.addView(
            Ui.horizontal(this, 10).apply {
                addView(stepIndicator)
                addView(stepTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        )
        root.addView(stepHelp)

        products.forEach { product ->
            val before = numberField(product.optInt("cantidad_cliente"))
            val retired = numberField()
            val replaced = numberField()
            val soldBoxes = numberField()
            val sale = numberField()
            // The spinner's three items match by position the options in showBoxChangeOptions and
            // the cases in boxModeCode. Position 1 means the sold box covers the change, position
            // 2 means another box is opened for the replacement, and 0 is the normal change.
            val replacementMode = Spinner(this).apply {
                adapter = ArrayAdapter(this@SaleChangeActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Cambio normal / descontar lo no cubierto", "Tomar unidades de la caja vendida", "Abrir otra caja para reponer"))
            }
            val replacementFromBox = numberField()
            val reason = Ui.decorateInput(this, EditText(this).apply {
                hint = "Motivo del cambio o retiro"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            })
            val changeStatus = Ui.muted(this, "")
            val saleStatus = Ui.muted(this, "")

            // Price fallbacks: the unit price falls back to precio. A box sale is allowed only
            // when the flag is set and a box holds more than one unit. The box price defaults to
            // units per box × precio, for example 12 × 5.0 = 60.0, and the catalogue box price
            // falls back to precio_caja and then to 0.0.
            entries += ProductEntry(
                product.optInt("producto_id"),
                product.optString("producto_nombre"),
                product.optDouble("precio_unitario", product.optDouble("precio")),
                product.optDouble("precio_unitario_catalogo", product.optDouble("precio")),
                product.optBoolean("permite_venta_caja") && product.optInt("unidades_por_caja", 1) > 1,
                product.optInt("unidades_por_caja", 1).coerceAtLeast(1),
                product.optDouble("precio_caja", product.optInt("unidades_por_caja", 1).coerceAtLeast(1) * product.optDouble("precio")),
                product.optDouble("precio_caja_catalogo", product.optDouble("precio_caja", 0.0)),
                product.optBoolean("precio_especial_ruta"),
                PromotionCalculator.fromJson(product.optJSONArray("promociones")),
                product.optInt("cantidad_camioneta"),
                product.optInt("cantidad_cliente"),
                before,
                retired,
                replaced,
                soldBoxes,
                sale,
                replacementMode,
                replacementFromBox,
                reason,
                changeStatus,
                saleStatus
            )

            // Each quantity edit recomputes everything. The watcher is attached only after the
            // entry is in entries, so refreshAll always finds the entry it belongs to.
            val watcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refreshAll()
                override fun afterTextChanged(s: android.text.Editable?) = Unit
            }
            // The reason field is not watched, because its text changes no total; it is checked
            // only during validation.
            listOf(before, retired, replaced, soldBoxes, sale, replacementFromBox).forEach { it.addTextChangedListener(watcher) }
            replacementMode.onItemSelectedListener = SimpleItemSelectedListener { refreshAll() }
        }

        appliedCredit = moneyField()
        cash = moneyField()
        transfer = moneyField()
        credit = moneyField()
        // Credit stays disabled for clients who may not buy on credit. The field is still created,
        // so the fill methods can write 0.00 into it and the calculator can read it.
        credit.isEnabled = creditAllowed
        transferReference = Ui.decorateInput(this, EditText(this).apply {
            hint = "Referencia de transferencia (si aplica)"
        })
        notes = Ui.decorateInput(this, EditText(this).apply {
            hint = "Agregar notas de la visita…"
            minLines = 3
            gravity = Gravity.TOP
        }, 78)

        val moneyWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refreshAll()
            override fun afterTextChanged(s: android.text.Editable?) = Unit
        }

        // Payment amounts also recompute the totals, which is how typing a transfer amount shows
        // the transfer reference field.
        listOf(appliedCredit, cash, transfer, credit).forEach { it.addTextChangedListener(moneyWatcher) }

        // An empty product list changes only the changes panel. The sale panel is still built and
        // shows its empty-truck message.
        changesPanel = buildChangesPanel(products.isEmpty())
        salePanel = buildSalePanel()
        paymentPanel = buildPaymentPanel()

        root.addView(changesPanel)
        root.addView(salePanel)
        root.addView(paymentPanel)

        // Starts on the changes step, which hides the sale and payment panels and fills the
        // header.
        showStep(VisitStep.CHANGES)

        refreshAll()
    }

    /**
     * With no products it adds only an empty message and the two buttons, and leaves the preview,
     * search and summary views uninitialized. Otherwise it builds two totals cards, a search box
     * with its results, a holder for the selected product's card and the list of captured changes.
     */
    private fun buildChangesPanel(productsEmpty: Boolean): LinearLayout {
        val panel = Ui.vertical(this, 0)

        if (productsEmpty) {
            panel.addView(Ui.empty(this, "No hay productos registrados para esta visita."))
        } else {
            changeUnitsPreview = Ui.amount(this, "0 unids").apply { textSize = 22f }
            changeValuePreview = Ui.amount(this, "$0.00").apply { textSize = 22f; setTextColor(Color.parseColor("#FF4D4F")) }
            panel.addView(Ui.horizontal(this, 8).apply {
                addView(
                    Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 7).apply {
                        addView(Ui.muted(this@SaleChangeActivity, "TOTAL RETIROS"))
                        addView(changeUnitsPreview)
                    }),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 7).apply {
                        addView(Ui.muted(this@SaleChangeActivity, "VALOR ESTIMADO"))
                        addView(changeValuePreview)
                    }),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            })
            panel.addView(Ui.sectionLabel(this, "Producto para cambio"))
            val searchBox = Ui.field(this, "Buscar producto")
            changeSearch = searchBox.second
            panel.addView(searchBox.first)
            changeSearchResults = Ui.vertical(this, 4)
            changeSelectedContainer = Ui.vertical(this, 4)
            changeMovementSummary = Ui.vertical(this, 4)
            panel.addView(changeSearchResults)
            panel.addView(changeSelectedContainer)
            panel.addView(Ui.sectionLabel(this, "Cambios capturados"))
            panel.addView(changeMovementSummary)
            // Every keystroke in this search box redraws the list of matches.
            changeSearch.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderChangeSearchResults()
                override fun afterTextChanged(s: android.text.Editable?) = Unit
            })
            // The first draw shows the search hint and the text saying nothing has been captured
            // yet.
            renderChangeSearchResults()
            renderChangeMovementSummary()
        }

        // validateReplacementStep first runs validateChangesStep, so counts, reasons and
        // replacement limits are all checked before the sale step opens.
        panel.addView(Ui.button(this, "Continuar a venta") {
            if (validateReplacementStep()) showStep(VisitStep.SALE)
        })
        // Cancelling also removes a temporary new-client stop that has not been saved yet.
        panel.addView(Ui.secondaryButton(this, "Cancelar visita") { cancelVisitAndFinish() })
        return panel
    }

    /**
     * Makes search ignore case and accents. After lowercasing, NFD separates letters from their
     * combining marks and the \p{Mn} pattern removes the marks, so "Jalapeño " becomes "jalapeno".
     * Both the query and every product name go through it.
     */
    private fun normalizedSearch(value: String): String {
        val base = value.lowercase(Locale.getDefault())
        return Normalizer.normalize(base, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
    }

    /**
     * Shows at most six products whose normalized name contains the normalized query, in entries
     * order. A blank query shows a hint instead, and the guard covers the case where the changes
     * panel has no search views.
     */
    private fun renderChangeSearchResults() {
        if (!::changeSearchResults.isInitialized) return
        changeSearchResults.removeAllViews()
        val query = normalizedSearch(changeSearch.text?.toString().orEmpty())
        if (query.isBlank()) {
            changeSearchResults.addView(Ui.muted(this, "Escribe parte del nombre para buscar."))
            return
        }
        val matches = entries
            .filter { normalizedSearch(it.name).contains(query) }
            .take(6)
        if (matches.isEmpty()) {
            changeSearchResults.addView(Ui.empty(this, "No se encontraron productos con esa búsqueda."))
            return
        }
        // Choosing a result renders that product's card and replaces the list with a note. The
        // next keystroke rebuilds the list through the text watcher.
        matches.forEach { entry ->
            val selected = selectedChangeProductId == entry.id
            changeSearchResults.addView(Ui.compactChoice(this, entry.name, selected) {
                selectedChangeProductId = entry.id
                renderSelectedChangeProduct(entry)
                changeSearch.clearFocus()
                changeSearchResults.removeAllViews()
                changeSearchResults.addView(Ui.muted(this, "Producto seleccionado. Escribe otra búsqueda para cambiarlo."))
            })
        }
    }

    /**
     * When the view has no parent, the as? cast yields null and nothing is removed.
     */
    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Shows one product's change inputs in a card. The EditText objects stored in the entry are
     * moved here, so values typed earlier reappear when the product is chosen again.
     */
    private fun renderSelectedChangeProduct(entry: ProductEntry) {
        if (!::changeSelectedContainer.isInitialized) return
        changeSelectedContainer.removeAllViews()
        // The entry's input views are reused between renders, so free them from their previous parent first.
        listOf(entry.clientBefore, entry.retired, entry.replaced, entry.reason, entry.changeStatus).forEach(::detach)
        val content = Ui.vertical(this, 8)
        content.addView(Ui.subtitle(this, entry.name))
        content.addView(Ui.muted(this, priceLabel(entry)))
        content.addView(labeledQuantity("En cliente (piezas)", entry.clientBefore))
        // The note appears only for box products and says that withdrawals are still counted in
        // single pieces.
        content.addView(labeledQuantity("Retirar (piezas)", entry.retired,
            if (entry.allowsBoxSale) "Puedes retirar piezas sueltas aunque el producto se venda por caja." else ""))
        content.addView(labeledQuantity("Reponer (piezas)", entry.replaced,
            "Lo repuesto no se cobra como venta."))
        // Box handling is offered only for products that allow box sales. For other products the
        // spinner stays at position 0.
        if (entry.allowsBoxSale) {
            content.addView(Ui.secondaryButton(this, "Opciones de caja (solo si aplica)") {
                showBoxChangeOptions(entry)
            })
        }
        content.addView(entry.reason)
        content.addView(entry.changeStatus)
        changeSelectedContainer.addView(Ui.card(this, content))
    }

    /**
     * Lets the user choose the box change mode and stores the choice in the entry's spinner. The
     * preselected item is the spinner position clamped to 0..2. Choosing the sold-box option opens
     * a second dialog that asks how many units come from the sold box; any other choice resets
     * that count to 0.
     */
    private fun showBoxChangeOptions(entry: ProductEntry) {
        val options = arrayOf(
            "Cambio normal",
            "Usar unidades de una caja vendida",
            "Abrir otra caja para reponer"
        )
        MaterialAlertDialogBuilder(this)
            .setTitle("Cambio con caja")
            .setSingleChoiceItems(options, entry.boxMode.selectedItemPosition.coerceIn(0, 2)) { dialog, which ->
                entry.boxMode.setSelection(which)
                dialog.dismiss()
                if (which == 1) {
                    // The quantity dialog starts at the current count. Cancel leaves the count as
                    // it was, while the spinner keeps the newly chosen position.
                    val quantity = numberField(intOf(entry.replacedFromSoldBox))
                    val content = Ui.vertical(this, 14)
                    content.addView(Ui.text(this, "¿Cuántas unidades del cambio saldrán de la caja que también se vende?"))
                    content.addView(quantity)
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Unidades para cambio")
                        .setView(content)
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Guardar") { _, _ ->
                            entry.replacedFromSoldBox.setText(intOf(quantity).toString())
                            refreshAll()
                        }
                        .show()
                } else {
                    entry.replacedFromSoldBox.setText("0")
                    refreshAll()
                }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * A product counts as moved when its count differs from the recorded one, or when retired,
     * replaced or units taken from the sold box is positive.
     */
    private fun hasChangeMovement(entry: ProductEntry) =
        intOf(entry.clientBefore) != entry.recordedClientBefore ||
            intOf(entry.retired) > 0 || intOf(entry.replaced) > 0 || intOf(entry.replacedFromSoldBox) > 0

    /**
     * Lists each moved product as a choice. The withdrawal part appears only when retired is
     * positive and the count part only when the count changed, so a product moved only by
     * replacement shows just its name.
     */
    private fun renderChangeMovementSummary() {
        if (!::changeMovementSummary.isInitialized) return
        changeMovementSummary.removeAllViews()
        val moved = entries.filter(::hasChangeMovement)
        if (moved.isEmpty()) {
            changeMovementSummary.addView(Ui.muted(this, "Todavía no has capturado retiros ni correcciones de inventario del cliente."))
            return
        }
        moved.forEach { entry ->
            val packaging = ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox)
            val summary = buildString {
                append(entry.name)
                if (intOf(entry.retired) > 0) append(" · retiras ${ProductQuantityFormatter.format(intOf(entry.retired), packaging)}")
                if (intOf(entry.clientBefore) != entry.recordedClientBefore) append(" · conteo ${ProductQuantityFormatter.format(intOf(entry.clientBefore), packaging)}")
            }
            val selected = selectedChangeProductId == entry.id
            // Putting the name into the search box makes its watcher redraw the results. The card
            // is then rendered and those results are replaced with a short note.
            changeMovementSummary.addView(Ui.compactChoice(this, summary, selected) {
                selectedChangeProductId = entry.id
                changeSearch.setText(entry.name)
                renderSelectedChangeProduct(entry)
                changeSearchResults.removeAllViews()
                changeSearchResults.addView(Ui.muted(this, "Producto seleccionado."))
            })
        }
    }

    /**
     * The empty message is always added, and refreshAll hides it once any product is available or
     * already sold. salePreview is created after the first summary draw, so refreshAll leaves the
     * totals alone until both preview views exist.
     */
    private fun buildSalePanel(): LinearLayout = Ui.vertical(this, 0).apply {
        saleEmpty = Ui.empty(this@SaleChangeActivity, "La camioneta no tiene producto disponible para venta.")
        addView(saleEmpty)
        addView(Ui.sectionLabel(this@SaleChangeActivity, "Producto para vender"))
        val saleSearchField = Ui.field(this@SaleChangeActivity, "Buscar producto")
        saleSearch = saleSearchField.second
        addView(saleSearchField.first)
        saleSearchResults = Ui.vertical(this@SaleChangeActivity, 4)
        saleSelectedContainer = Ui.vertical(this@SaleChangeActivity, 4)
        saleMovementSummary = Ui.vertical(this@SaleChangeActivity, 4)
        addView(saleSearchResults)
        addView(saleSelectedContainer)
        addView(Ui.sectionLabel(this@SaleChangeActivity, "Venta capturada"))
        addView(saleMovementSummary)
        saleSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderSaleSearchResults()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        renderSaleSearchResults()
        renderSaleMovementSummary()
        salePreview = Ui.amount(this@SaleChangeActivity, "")
        addView(Ui.highlightedCard(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 8).apply {
            addView(Ui.muted(this@SaleChangeActivity, "Venta actual"))
            addView(salePreview)
        }))
        addView(Ui.button(this@SaleChangeActivity, "Continuar al cobro") {
            if (validateSaleStep()) showStep(VisitStep.PAYMENT)
        })
        addView(Ui.secondaryButton(this@SaleChangeActivity, "Regresar a cambios") { showStep(VisitStep.CHANGES) })
    }

    /**
     * Truck stock left for sale after replacements, floored at 0. With 10 on the truck and 4
     * replaced, 6 remain; with 12 replaced, 0 remain. Units already being sold are not subtracted
     * here.
     */
    private fun saleAvailable(entry: ProductEntry) = (entry.truckBefore - intOf(entry.replaced)).coerceAtLeast(0)

    private fun renderSaleSearchResults() {
        if (!::saleSearchResults.isInitialized) return
        saleSearchResults.removeAllViews()
        val query = normalizedSearch(saleSearch.text?.toString() ?: "")
        if (query.isBlank()) {
            saleSearchResults.addView(Ui.muted(this, "Escribe parte del nombre para buscar."))
            return
        }
        // A product with nothing left still matches when a sale quantity is already captured, so
        // an existing sale can be reopened and edited. At most six matches are shown.
        val matches = entries
            .filter { normalizedSearch(it.name).contains(query) && (saleAvailable(it) > 0 || intOf(it.newSale) > 0 || intOf(it.soldBoxes) > 0) }
            .take(6)
        if (matches.isEmpty()) {
            saleSearchResults.addView(Ui.empty(this, "No hay coincidencias con existencia disponible."))
            return
        }
        matches.forEach { entry ->
            val available = saleAvailable(entry)
            val availableLabel = ProductQuantityFormatter.format(
                available,
                ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox)
            )
            saleSearchResults.addView(
                Ui.compactChoice(this, "${entry.name} · disponibles $availableLabel", selectedSaleProductId == entry.id) {
                    selectedSaleProductId = entry.id
                    renderSelectedSaleProduct(entry)
                    saleSearch.clearFocus()
                    saleSearchResults.removeAllViews()
                    saleSearchResults.addView(Ui.muted(this, "Producto seleccionado. Escribe otra búsqueda para cambiarlo."))
                }
            )
        }
    }

    /**
     * Box products get separate box and loose-piece fields. Other products get only a piece field,
     * so their soldBoxes stays at its initial 0. The availability line uses saleAvailable, which
     * ignores the quantities being sold.
     */
    private fun renderSelectedSaleProduct(entry: ProductEntry) {
        if (!::saleSelectedContainer.isInitialized) return
        saleSelectedContainer.removeAllViews()
        listOf(entry.soldBoxes, entry.newSale, entry.saleStatus).forEach(::detach)

        val card = Ui.vertical(this, 8).apply {
            addView(Ui.subtitle(this@SaleChangeActivity, entry.name))
            addView(Ui.muted(this@SaleChangeActivity, priceLabel(entry)))
            addView(Ui.status(this@SaleChangeActivity, "Disponible: ${ProductQuantityFormatter.format(saleAvailable(entry), ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox))}", saleAvailable(entry) > 0))
            if (entry.allowsBoxSale) {
                addView(labeledQuantity("Cajas", entry.soldBoxes, "${entry.unitsPerBox} piezas por caja"))
                addView(labeledQuantity("Piezas sueltas", entry.newSale))
            } else {
                addView(labeledQuantity("Piezas", entry.newSale))
            }
            addView(entry.saleStatus)
        }
        saleSelectedContainer.addView(Ui.card(this, card))
    }

    /**
     * Lists every product that has a box or loose quantity. Box products show boxes and loose
     * pieces; other products show only pieces, without box packaging.
     */
    private fun renderSaleMovementSummary() {
        if (!::saleMovementSummary.isInitialized) return
        saleMovementSummary.removeAllViews()
        val sold = entries.filter { intOf(it.newSale) > 0 || intOf(it.soldBoxes) > 0 }
        if (sold.isEmpty()) {
            saleMovementSummary.addView(Ui.muted(this, "Todavía no has agregado productos a la venta."))
            return
        }
        sold.forEach { entry ->
            val label = if (entry.allowsBoxSale) {
                ProductQuantityFormatter.formatBoxesAndLoose(intOf(entry.soldBoxes), intOf(entry.newSale))
            } else {
                ProductQuantityFormatter.format(intOf(entry.newSale), ProductPackaging(false, 1))
            }
            saleMovementSummary.addView(
                Ui.compactChoice(this, "${entry.name} · $label", selectedSaleProductId == entry.id) {
                    selectedSaleProductId = entry.id
                    saleSearch.setText(entry.name)
                    renderSelectedSaleProduct(entry)
                    saleSearchResults.removeAllViews()
                    saleSearchResults.addView(Ui.muted(this, "Producto seleccionado."))
                }
            )
        }
    }

    /**
     * Builds the payment step: the total card, buttons that put the whole charge into one method,
     * the optional balance card, the transfer reference, notes, a hidden manual split and the
     * finish button. The credit button and the credit row exist only when credit is allowed.
     */
    private fun buildPaymentPanel(): LinearLayout {
        return Ui.vertical(this, 0).apply {
            paymentSummary = Ui.amount(this@SaleChangeActivity, "").apply { textSize = 31f }
            paymentDetail = Ui.muted(this@SaleChangeActivity, "")
            addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 8).apply {
                addView(Ui.muted(this@SaleChangeActivity, "TOTAL A COBRAR"))
                addView(paymentSummary)
                addView(paymentDetail)
            }))
            addView(Ui.formLabel(this@SaleChangeActivity, "Método de pago"))
            paymentMethodStatus = Ui.status(this@SaleChangeActivity, "Efectivo", true)
            addView(Ui.horizontal(this@SaleChangeActivity, 7).apply {
                addView(Ui.compactButton(this@SaleChangeActivity, "Efectivo", false) { fillAllCash() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(Ui.compactButton(this@SaleChangeActivity, "Transferencia", false) { fillAllTransfer() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                if (creditAllowed) addView(Ui.compactButton(this@SaleChangeActivity, "Crédito", false) { fillAllCredit() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
            addView(paymentMethodStatus)
            // 0.001 is the threshold used throughout this screen for treating an amount as
            // nonzero.
            if (availableClientCredit > 0.001) {
                addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 3).apply {
                    addView(Ui.muted(this@SaleChangeActivity, "Saldo a favor disponible: ${money(availableClientCredit)}"))
                    addView(labeledField("Aplicar saldo a favor", appliedCredit))
                }))
            }
            addView(transferReference)
            addView(Ui.formLabel(this@SaleChangeActivity, "Notas de la visita"))
            addView(notes)
            // Manual split of the payment, hidden until the user asks for it
            paymentAdvanced = Ui.vertical(this@SaleChangeActivity, 0).apply {
                visibility = View.GONE
                addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 5).apply {
                    addView(Ui.subtitle(this@SaleChangeActivity, "Pago combinado / ajuste manual"))
                    addView(labeledField("Efectivo", cash))
                    addView(labeledField("Transferencia", transfer))
                    if (creditAllowed) {
                        addView(labeledField("Crédito", credit))
                        addView(Ui.secondaryButton(this@SaleChangeActivity, "Pasar pendiente a crédito") { fillPendingCredit() })
                    }
                }))
            }
            addView(paymentAdvanced)
            // Each tap flips the manual split between shown and gone; the amounts typed there stay
            // in the fields either way.
            addView(Ui.secondaryButton(this@SaleChangeActivity, "Pago combinado / ajustar montos") {
                paymentAdvancedVisible = !paymentAdvancedVisible
                paymentAdvanced.visibility = if (paymentAdvancedVisible) View.VISIBLE else View.GONE
            })
            // confirmAndSave repeats the validation of every step before it asks for confirmation.
            addView(Ui.button(this@SaleChangeActivity, "Finalizar Visita") { confirmAndSave() })
            addView(Ui.secondaryButton(this@SaleChangeActivity, "Regresar a venta") { showStep(VisitStep.SALE) })
        }
    }

    /**
     * Makes exactly one panel visible and updates the badge, title and help for the chosen step.
     */
    private fun showStep(step: VisitStep) {
        currentStep = step
        stepIndicator.text = "PASO ${currentStep.number} DE 3"
        stepTitle.text = currentStep.title
        stepHelp.text = currentStep.help
        changesPanel.visibility = if (currentStep == VisitStep.CHANGES) View.VISIBLE else View.GONE
        salePanel.visibility = if (currentStep == VisitStep.SALE) View.VISIBLE else View.GONE
        paymentPanel.visibility = if (currentStep == VisitStep.PAYMENT) View.VISIBLE else View.GONE
        // Default the payment to cash the first time the payment step is shown
        if (currentStep == VisitStep.PAYMENT && !paymentPrepared) {
            paymentPrepared = true
            fillAllCash()
        }
        refreshAll()
        // post delays the scroll until the visibility changes have been laid out, so the view
        // returns to the top of the new panel.
        scrollView.post { scrollView.smoothScrollTo(0, 0) }
    }

    /**
     * Blank or unparseable text counts as 0, so a cleared field means zero; doubleOf does the same
     * for amounts.
     */
    private fun intOf(field: EditText): Int = field.text?.toString()?.toIntOrNull() ?: 0
    private fun doubleOf(field: EditText): Double = field.text?.toString()?.toDoubleOrNull() ?: 0.0

    /**
     * Maps the spinner position to the calculator's mode. Position 0 depends on the quantities:
     * retiring 5 and replacing 3 gives the deduct mode, while retiring 3 and replacing 3 gives the
     * none mode.
     */
    private fun boxModeCode(entry: ProductEntry): String = when (entry.boxMode.selectedItemPosition) {
        1 -> VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE
        2 -> VisitCalculator.MODE_OPEN_BOX_FOR_REPLACEMENT
        else -> if (intOf(entry.retired) > intOf(entry.replaced)) VisitCalculator.MODE_DEDUCT_ACCOUNT else VisitCalculator.MODE_NONE
    }

    /**
     * Builds one calculator input per entry from the current field values. newSale and
     * soldLooseUnits both carry the loose-piece field, and the mode comes from boxModeCode.
     */
    private fun inputLines(): List<VisitLineInput> {
        return entries.map {
            VisitLineInput(
                productId = it.id,
                clientBefore = intOf(it.clientBefore),
                retired = intOf(it.retired),
                replaced = intOf(it.replaced),
                newSale = intOf(it.newSale),
                unitPrice = it.price,
                truckBefore = it.truckBefore,
                allowsBoxSale = it.allowsBoxSale,
                unitsPerBox = it.unitsPerBox,
                boxPrice = it.boxPrice,
                soldBoxes = intOf(it.soldBoxes),
                soldLooseUnits = intOf(it.newSale),
                boxChangeMode = boxModeCode(it),
                replacedFromSoldBox = intOf(it.replacedFromSoldBox),
                promotions = it.promotions
            )
        }.filter {
            // Keep lines with captured quantities or a client count that differs from the recorded one
            val entry = entries.firstOrNull { item -> item.id == it.productId }
            it.clientBefore > 0 || it.retired > 0 || it.replaced > 0 || it.soldBoxes > 0 || it.soldLooseUnits > 0 ||
                (entry != null && it.clientBefore != entry.recordedClientBefore)
        }
    }

    /**
     * Previews, step checks and the fill methods call this with validatePayment false; only
     * confirmAndSave passes true. Every caller catches exceptions and shows their message.
     */
    private fun calculate(validatePayment: Boolean): VisitTotals {
        return VisitCalculator.calculate(
            inputs = inputLines(),
            availableClientCredit = availableClientCredit,
            requestedClientCredit = doubleOf(appliedCredit),
            cash = doubleOf(cash),
            transfer = doubleOf(transfer),
            credit = doubleOf(credit),
            creditAllowed = creditAllowed,
            salesAddToClientInventory = salesAddToClientInventory,
            validatePayment = validatePayment
        )
    }

    /**
     * Appends the route-price and promotion flags to the base price text. For a box product with a
     * route price this gives the piece price, the box price, the units per box and then "precio de
     * ruta", all joined with dots.
     */
    private fun priceLabel(entry: ProductEntry): String {
        val base = if (entry.allowsBoxSale) {
            "Precio por pieza: ${money(entry.price)} · Precio por caja: ${money(entry.boxPrice)} · ${entry.unitsPerBox} piezas por caja"
        } else {
            "Precio por pieza: ${money(entry.price)}"
        }
        val flags = buildList {
            if (entry.routeSpecialPrice) add("precio de ruta")
            if (entry.promotions.isNotEmpty()) add("promoción disponible")
        }
        return if (flags.isEmpty()) base else base + " · " + flags.joinToString(" · ")
    }

    /**
     * Recomputes each product's change and sale status from its fields, then the empty-sale
     * message, the withdrawal previews, both summaries and the totals. Every watched keystroke and
     * spinner change calls it, so the summary lists are rebuilt each time.
     */
    private fun refreshAll() {
        entries.forEach { entry ->
            val clientBefore = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            // Pieces that physically leave the truck are boxes × units per box + loose pieces, for
            // example 2 × 12 + 3 = 27.
            val physicalSaleUnits = intOf(entry.soldBoxes) * entry.unitsPerBox + intOf(entry.newSale)
            // Units taken from a sold box only count when the box mode says the sold box covers the change.
            val replacedFromSoldBox = if (boxModeCode(entry) == VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE) {
                intOf(entry.replacedFromSoldBox)
            } else {
                0
            }
            // Continuing the example with 2 units taken from the sold box gives saleUnits = 25.
            // With 40 on the truck and 2 replaced, remainingTruck = 40 − 2 − 25 = 13. missing is
            // what was retired but not replaced, for example 5 − 3 = 2.
            val saleUnits = (physicalSaleUnits - replacedFromSoldBox).coerceAtLeast(0)
            val missing = (retired - replaced).coerceAtLeast(0)
            val remainingTruck = (entry.truckBefore - replaced - saleUnits).coerceAtLeast(0)
            // Whole boxes are priced at the box price and loose pieces at the unit price: 2 × 60.0
            // + 3 × 5.0 = 135.0. Sold-box units are valued at box price ÷ units per box, 2 × 5.0 =
            // 10.0, so the promotion sees 25 units and 125.0.
            val gross = (intOf(entry.soldBoxes) * entry.boxPrice) + (intOf(entry.newSale) * entry.price)
            val boxReplacementValue = if (entry.unitsPerBox > 0) {
                replacedFromSoldBox * (entry.boxPrice / entry.unitsPerBox)
            } else 0.0
            val promo = PromotionCalculator.apply(entry.promotions, saleUnits, (gross - boxReplacementValue).coerceAtLeast(0.0))
            // The product's sale total is gross minus the promotion discount minus the sold-box
            // replacement value, floored at 0.
            val totalGross = (gross - promo.discountAmount - boxReplacementValue).coerceAtLeast(0.0)

            // The reason input is shown only while something is retired, which matches the
            // validation that requires a reason.
            entry.reason.visibility = if (retired > 0) View.VISIBLE else View.GONE

            val hasActivity = retired > 0 || replaced > 0 || clientBefore != entry.recordedClientBefore
            entry.changeStatus.visibility = if (hasActivity) View.VISIBLE else View.GONE
            // The over-withdrawal warning is tested first, so when it applies it replaces the
            // breakdown.
            entry.changeStatus.text = when {
                retired > clientBefore -> "Revisa: no puedes retirar más de lo que tiene el cliente."
                retired > 0 -> {
                    val packaging = ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox)
                    buildString {
                        append("Retiras ${ProductQuantityFormatter.format(retired, packaging)}")
                        append(" · repones ${ProductQuantityFormatter.format(replaced, packaging)}")
                        if (missing > 0) {
                            append(" · quedan ${ProductQuantityFormatter.format(missing, packaging)} sin reponer")
                        }
                        if (replacedFromSoldBox > 0) {
                            append(" · ${ProductQuantityFormatter.format(replacedFromSoldBox, packaging)} salen de caja vendida")
                        }
                    }
                }
                clientBefore != entry.recordedClientBefore ->
                    "Conteo actualizado a ${ProductQuantityFormatter.format(clientBefore, ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox))}."
                else -> ""
            }

            // The sale line appears only when physical units are captured, and it shows the truck
            // units left after replacement and sale.
            entry.saleStatus.visibility = if (physicalSaleUnits > 0) View.VISIBLE else View.GONE
            entry.saleStatus.text = buildString {
                append("Venta: ${money(totalGross)} · quedan ${ProductQuantityFormatter.format(remainingTruck, ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox))}")
                if (promo.discountAmount > 0.001) {
                    append("\nPromoción: ahorra ${money(promo.discountAmount)}")
                }
            }
        }
        // The empty-sale notice uses the same test as the sale search filter, so it shows exactly
        // when no product could be found there.
        if (::saleEmpty.isInitialized) {
            val visibleSaleProducts = entries.count { saleAvailable(it) > 0 || intOf(it.newSale) > 0 || intOf(it.soldBoxes) > 0 }
            saleEmpty.visibility = if (visibleSaleProducts == 0) View.VISIBLE else View.GONE
        }
        if (::changeUnitsPreview.isInitialized) {
            changeUnitsPreview.text = "${entries.sumOf { intOf(it.retired) }} unids"
            // The estimated value uses the unit price even for box products. For example, 3
            // retired at 5.0 plus 2 at 12.0 gives 39.0.
            changeValuePreview.text = money(entries.sumOf { intOf(it.retired) * it.price })
        }

        renderChangeMovementSummary()
        renderSaleMovementSummary()

        // Totals are shown only once both the sale and payment views exist. A calculator exception
        // turns the previews into a warning that shows its message.
        if (::salePreview.isInitialized && ::paymentSummary.isInitialized) {
            try {
                val totals = calculate(false)
                salePreview.text = buildString {
                    append(money(totals.grossSale))
                    if (totals.promotionDiscount > 0.001) {
                        append("  ·  ahorras ${money(totals.promotionDiscount)}")
                    }
                }
                paymentSummary.text = money(totals.chargeAmount)
                paymentDetail.text = buildString {
                    append("Venta ${money(totals.grossSale)}")
                    if (totals.promotionDiscount > 0.001) append(" · promoción -${money(totals.promotionDiscount)}")
                    if (totals.deduction + totals.boxChangeDiscount > 0.001) {
                        append(" · ajuste -${money(totals.deduction + totals.boxChangeDiscount)}")
                    }
                    if (totals.priorCreditApplied > 0.001) {
                        append(" · saldo -${money(totals.priorCreditApplied)}")
                    }
                }
                transferReference.visibility = if (doubleOf(transfer) > 0.001) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                salePreview.text = "Revisa cantidades"
                paymentSummary.text = "--"
                paymentDetail.text = e.message ?: "Revisa los datos capturados."
            }
        }
    }

    /**
     * Checks every entry and stops at the first problem with a toast and focus: negative numbers,
     * retiring more than the client has, or a withdrawal without a reason.
     */
    private fun validateChangesStep(): Boolean {
        entries.forEach { entry ->
            val before = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            if (before < 0 || retired < 0) {
                Ui.toast(this, "Las cantidades no pueden ser negativas en ${entry.name}.")
                return false
            }
            if (retired > before) {
                Ui.toast(this, "No puedes retirar más ${entry.name} del que tiene el cliente.")
                entry.retired.requestFocus()
                return false
            }
            if (retired > 0 && entry.reason.text.isNullOrBlank()) {
                Ui.toast(this, "Captura el motivo del cambio en ${entry.name}.")
                entry.reason.requestFocus()
                return false
            }
        }
        return true
    }

    /**
     * Adds the replacement limits: no more than was retired and no more than the truck holds. In
     * the sold-box mode, the units taken from the box must not exceed the replacement, and at
     * least one box must be sold. Retiring 5 and replacing 6 fails.
     */
    private fun validateReplacementStep(): Boolean {
        if (!validateChangesStep()) return false
        entries.forEach { entry ->
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            if (replaced > retired) {
                Ui.toast(this, "El reemplazo de ${entry.name} no puede superar lo retirado.")
                entry.replaced.requestFocus()
                return false
            }
            if (replaced > entry.truckBefore) {
                Ui.toast(this, "La camioneta no tiene suficiente ${entry.name} para el reemplazo.")
                entry.replaced.requestFocus()
                return false
            }
            val boxReplaced = intOf(entry.replacedFromSoldBox)
            if (boxModeCode(entry) == VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE) {
                if (boxReplaced > replaced) {
                    Ui.toast(this, "Las unidades tomadas de la caja no pueden superar el reemplazo de ${entry.name}.")
                    entry.replacedFromSoldBox.requestFocus()
                    return false
                }
                if (boxReplaced > 0 && intOf(entry.soldBoxes) <= 0) {
                    Ui.toast(this, "Registra al menos una caja vendida de ${entry.name}.")
                    entry.soldBoxes.requestFocus()
                    return false
                }
            }
        }
        return true
    }

    /**
     * Checks that replacement plus sale, net of sold-box units, fits the truck stock. With 30 on
     * the truck, 4 replaced, 2 boxes of 12, 4 loose pieces and 2 units from the box, 4 + 26 = 30
     * passes and one more loose piece fails. A calculation without payment checks must then
     * succeed.
     */
    private fun validateSaleStep(): Boolean {
        if (!validateReplacementStep()) return false
        entries.forEach { entry ->
            val replaced = intOf(entry.replaced)
            val physicalSale = intOf(entry.soldBoxes) * entry.unitsPerBox + intOf(entry.newSale)
            val replacedFromSoldBox = if (boxModeCode(entry) == VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE) {
                intOf(entry.replacedFromSoldBox)
            } else {
                0
            }
            val sale = physicalSale - replacedFromSoldBox
            if (replaced + sale > entry.truckBefore) {
                Ui.toast(this, "La suma de reemplazo y venta supera el inventario de camioneta para ${entry.name}.")
                entry.newSale.requestFocus()
                return false
            }
        }
        return try {
            calculate(false)
            true
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa la venta nueva.")
            false
        }
    }

    private fun formatAmount(value: Double): String = String.format(Locale.US, "%.2f", value)

    /**
     * Puts the whole charge in cash and sets the other methods to zero. Each setText fires the
     * money watcher, so the totals refresh along the way. On a calculator error the fields stay as
     * they were; fillAllTransfer and fillAllCredit follow the same pattern.
     */
    private fun fillAllCash() {
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        cash.setText(formatAmount(totals.chargeAmount))
        transfer.setText("0.00")
        credit.setText("0.00")
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Efectivo · ${money(totals.chargeAmount)}"
        }
    }

    private fun fillAllTransfer() {
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        cash.setText("0.00")
        transfer.setText(formatAmount(totals.chargeAmount))
        credit.setText("0.00")
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Transferencia · ${money(totals.chargeAmount)}"
        }
    }

    private fun fillAllCredit() {
        // Returns at once for clients without credit, even though its button is built only when
        // credit is allowed.
        if (!creditAllowed) return
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        cash.setText("0.00")
        transfer.setText("0.00")
        credit.setText(formatAmount(totals.chargeAmount))
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Crédito · ${money(totals.chargeAmount)}"
        }
    }

    /**
     * Moves whatever cash and transfer leave uncovered into credit, floored at 0. A 200.00 charge
     * with 120.00 cash and 30.00 transfer gives 50.00; with 250.00 cash it gives 0.00.
     */
    private fun fillPendingCredit() {
        val totals = try { calculate(false) } catch (exception: Exception) {
            Ui.toast(this, exception.message ?: "Revisa las cantidades."); return
        }
        credit.setText(formatAmount(maxOf(0.0, totals.chargeAmount - doubleOf(cash) - doubleOf(transfer))))
    }

    /**
     * Builds the visit request. It contains one item per entry that passes the same test as
     * inputLines, joined by product id to the calculator's lines for promotion data, plus the
     * payment figures and an offline_summary copy of the totals. Each call generates a new
     * operacion_uuid.
     */
    private fun buildPayload(totals: VisitTotals): JSONObject {
        val items = JSONArray()
        val linesByProduct = totals.lines.associateBy { it.productId }
        entries.forEach { entry ->
            val before = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            val sale = intOf(entry.newSale)
            val soldBoxes = intOf(entry.soldBoxes)
            val mode = boxModeCode(entry)
            val usedForChange = if (mode == VisitCalculator.MODE_SOLD_BOX_COVERS_CHANGE) {
                intOf(entry.replacedFromSoldBox)
            } else 0
            // The reported sale leaves out sold-box units used for the change: 2 boxes of 12 + 3
            // loose − 2 = 25.
            val totalSale = soldBoxes * entry.unitsPerBox + sale - usedForChange
            val changed = before > 0 || retired > 0 || replaced > 0 || soldBoxes > 0 || sale > 0 ||
                before != entry.recordedClientBefore

            if (changed) {
                // When the calculator has no line for the product, the promotion fields become
                // JSON null and the discount becomes 0.0.
                val line = linesByProduct[entry.id]
                items.put(JSONObject()
                    .put("producto_id", entry.id).put("producto_nombre", entry.name)
                    .put("cantidad_cliente_antes", before).put("cantidad_retirada_cliente", retired)
                    .put("cantidad_reemplazada", replaced).put("cantidad_venta_nueva", totalSale)
                    .put("cantidad_venta_cajas", soldBoxes).put("cantidad_venta_unidades_sueltas", sale)
                    .put("permite_venta_caja", entry.allowsBoxSale)
                    .put("unidades_por_caja", entry.unitsPerBox).put("precio_unitario", entry.price)
                    .put("precio_unitario_catalogo", entry.catalogUnitPrice)
                    .put("precio_caja", entry.boxPrice).put("precio_caja_catalogo", entry.catalogBoxPrice)
                    .put("modo_cambio_caja", mode)
                    .put("cantidad_reemplazada_desde_caja_vendida", usedForChange)
                    .put("promocion_id", line?.promotionRuleId ?: JSONObject.NULL)
                    .put("promocion_cantidad_minima", line?.promotionMinimumQuantity ?: JSONObject.NULL)
                    .put("promocion_tipo_descuento", line?.promotionType ?: JSONObject.NULL)
                    .put("promocion_valor_descuento", line?.promotionValue ?: JSONObject.NULL)
                    .put("importe_descuento_promocion", line?.promotionDiscount ?: 0.0)
                    .put("motivo_retiro", entry.reason.text?.toString().orEmpty()))
            }
        }

        // ANDROID_ID is read from Settings.Secure, and a null result becomes an empty string.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return JSONObject()
            .put("operacion_uuid", UUID.randomUUID().toString())
            .put("ruta_id", routeId).put("parada_id", stopId).put("cliente_id", clientId)
            .put("resultado", "atendida").put("items", items)
            .put("saldo_favor_aplicado", totals.priorCreditApplied)
            .put("efectivo_recibido", totals.cash)
            .put("transferencia_recibida", totals.transfer)
            .put("credito_generado", totals.credit)
            .put("referencia_transferencia", transferReference.text?.toString().orEmpty())
            .put("notas", notes.text?.toString().orEmpty())
            .put("device_id", deviceId).put("version_app", BuildConfig.VERSION_NAME)
            .put("aplicar_promociones_mes", true)
            .put("offline_summary", JSONObject()
                .put("subtotal_venta_antes_promocion", totals.grossSaleBeforePromotion)
                .put("importe_descuento_promociones", totals.promotionDiscount)
                .put("subtotal_venta_bruta", totals.grossSale).put("valor_producto_retirado", totals.retiredValue)
                .put("valor_producto_reemplazado", totals.replacedValue).put("importe_deduccion_no_reemplazado", totals.deduction)
                .put("importe_descuento_cambio_desde_caja", totals.boxChangeDiscount).put("venta_neta_comercial", totals.commercialNet)
                .put("saldo_favor_aplicado", totals.priorCreditApplied).put("importe_a_cobrar", totals.chargeAmount)
                .put("saldo_favor_generado", totals.generatedClientCredit)
                .put("efectivo_recibido", totals.cash).put("transferencia_recibida", totals.transfer)
                .put("credito_generado", totals.credit).put("total_recibido", totals.totalReceived))
    }

    /**
     * Runs every step's validation, then calculates with payment checks on, so a payment that does
     * not match the total stops here with the calculator's message.
     */
    private fun confirmAndSave() {
        if (!validateSaleStep()) return
        val totals = try { calculate(true) } catch (exception: Exception) {
            Ui.toast(this, exception.message ?: "El cobro no coincide con el total."); return
        }
        // Lists only the payment methods above 0.001; when there are none, the text says there is
        // no charge.
        val payment = mutableListOf<String>()
        if (totals.cash > 0.001) payment += "Efectivo ${money(totals.cash)}"
        if (totals.transfer > 0.001) payment += "Transferencia ${money(totals.transfer)}"
        if (totals.credit > 0.001) payment += "Crédito ${money(totals.credit)}"
        if (payment.isEmpty()) payment += "Sin cobro"
        val soldProducts = entries.count { intOf(it.soldBoxes) > 0 || intOf(it.newSale) > 0 }
        val changedProducts = entries.count { intOf(it.retired) > 0 }
        val message = buildString { append(clientName)
            append("\n\nTotal: ${money(totals.chargeAmount)}")
            append("\nPago: ${payment.joinToString(" + ")}")
            if (soldProducts > 0) append("\nProductos vendidos: $soldProducts")
            if (changedProducts > 0) append("\nProductos con cambio: $changedProducts") }

        // The payload, and so its operation uuid, is built only when the user confirms. Going back
        // from the dialog creates nothing.
        MaterialAlertDialogBuilder(this).setTitle("Guardar visita").setMessage(message)
            .setNegativeButton("Regresar", null)
            .setPositiveButton("Guardar") { _, _ -> saveOfflineFirst(buildPayload(totals)) }
            .show()
    }

    /**
     * Queues the visit first and applies it to the local data, so the capture survives without a
     * connection; a sync attempt then follows.
     */
    private fun saveOfflineFirst(payload: JSONObject) {
        val operationUuid = payload.optString("operacion_uuid")
        // A visit for a new local client is queued as one operation carrying the prospect and the
        // visit. Both are parsed from their string forms, so the envelope holds its own objects.
        if (localProspectUuid.isNotBlank() && prospectDraft != null) {
            val envelope = JSONObject()
                .put("local_prospect_uuid", localProspectUuid)
                .put("operacion_uuid", operationUuid)
                .put("prospecto", JSONObject(prospectDraft.toString()))
                .put("visita", JSONObject(payload.toString()))
            offlineStore.queueOperation(
                "registrar_prospecto_con_venta_offline", envelope, routeId, stopId, operationUuid
            )
            localProspectCommitted = true
        } else {
            offlineStore.queueOperation("guardar_visita_v2", payload, routeId, stopId, operationUuid)
        }
        // Both paths then apply the visit locally and schedule a background sync.
        offlineStore.applyVisitLocally(payload)
        OfflineSyncScheduler.enqueue(this)
        // The receipt starts as a copy of offline_summary, and each figure is put again with 0.0
        // when it is missing. It then receives the items, the client name, a local timestamp and
        // the pending flag that showReceipt reads.
        val receipt = JSONObject(payload.optJSONObject("offline_summary")?.toString() ?: "{}")
            .put("subtotal_venta_antes_promocion", payload.optJSONObject("offline_summary")?.optDouble("subtotal_venta_antes_promocion") ?: 0.0)
            .put("importe_descuento_promociones", payload.optJSONObject("offline_summary")?.optDouble("importe_descuento_promociones") ?: 0.0)
            .put("subtotal_venta_bruta", payload.optJSONObject("offline_summary")?.optDouble("subtotal_venta_bruta") ?: 0.0)
            .put("valor_producto_retirado", payload.optJSONObject("offline_summary")?.optDouble("valor_producto_retirado") ?: 0.0)
            .put("valor_producto_reemplazado", payload.optJSONObject("offline_summary")?.optDouble("valor_producto_reemplazado") ?: 0.0)
            .put("importe_deduccion_no_reemplazado", payload.optJSONObject("offline_summary")?.optDouble("importe_deduccion_no_reemplazado") ?: 0.0)
            .put("importe_descuento_cambio_desde_caja", payload.optJSONObject("offline_summary")?.optDouble("importe_descuento_cambio_desde_caja") ?: 0.0)
            .put("importe_a_cobrar", payload.optJSONObject("offline_summary")?.optDouble("importe_a_cobrar") ?: 0.0)
            .put("efectivo_recibido", payload.optJSONObject("offline_summary")?.optDouble("efectivo_recibido") ?: 0.0)
            .put("transferencia_recibida", payload.optJSONObject("offline_summary")?.optDouble("transferencia_recibida") ?: 0.0)
            .put("credito_generado", payload.optJSONObject("offline_summary")?.optDouble("credito_generado") ?: 0.0)
            .put("saldo_favor_generado", payload.optJSONObject("offline_summary")?.optDouble("saldo_favor_generado") ?: 0.0)
            .put("saldo_favor_aplicado", payload.optJSONObject("offline_summary")?.optDouble("saldo_favor_aplicado") ?: 0.0)
            .put("items", JSONArray(payload.optJSONArray("items")?.toString() ?: "[]"))
            .put("cliente_nombre", clientName)
            .put("fecha_recibo", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            .put("offline_pending", true)
        // Tries an immediate sync and shows the receipt even if the sync throws. The pending toast
        // appears when any operation for this route is still queued afterwards.
        lifecycleScope.launch {
            try {
                OfflineSyncEngine.sync(this@SaleChangeActivity)
            } catch (exception: Exception) {
                // El recibo se muestra aunque falle la sincronización.
            }
            val stillPending = offlineStore.pendingCount(routeId) > 0
            showReceipt(receipt, duplicate = false, pendingSync = stillPending)
        }
    }

    /**
     * Removes the temporary local stop only for a new client whose visit has not been queued, then
     * closes the screen.
     */
    private fun cancelVisitAndFinish() {
        if (localProspectUuid.isNotBlank() && !localProspectCommitted) {
            offlineStore.removeLocalProspectSale(localProspectUuid)
        }
        finish()
    }

    /**
     * Intercepts back only while an unsaved new-client stop exists, and asks before discarding it.
     * Confirming runs the same cleanup as the cancel button; otherwise the default back handling
     * runs.
     */
    override fun onBackPressed() {
        if (localProspectUuid.isNotBlank() && !localProspectCommitted) {
            // Un cliente nuevo creó una parada local preliminar.
            MaterialAlertDialogBuilder(this)
                .setTitle("Cancelar alta y venta")
                .setMessage("Todavía no se ha guardado la venta del cliente nuevo. Si sales ahora se eliminará esta parada temporal del teléfono.")
                .setNegativeButton("Continuar captura", null)
                .setPositiveButton("Cancelar") { _, _ ->
                    cancelVisitAndFinish()
                }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Shows a receipt dialog that cannot be dismissed by tapping outside it. The data comes either
     * from the server's visita object or from the receipt built locally. The pending-sync toast
     * takes priority over the duplicate toast.
     */
    private fun showReceipt(visit: JSONObject, duplicate: Boolean, pendingSync: Boolean = false) {
        // Falls back to a fixed name when the business name returned while absorbing the visit is
        // blank.
        val businessName = BusinessIdentity.absorb(visit, session).ifBlank { "RutaPan" }
        if (pendingSync) {
            Ui.toast(this, "Visita guardada en el teléfono. Se sincronizará automáticamente.")
        } else if (duplicate) Ui.toast(this, "Comprobante recuperado sin duplicar la operación.")
        val content = Ui.vertical(this, 14)
        content.addView(Ui.heroTitle(this, "Comprobante Digital"))
        content.addView(Ui.eyebrow(this, "Venta confirmada exitosamente"))
        val receiptDate = visit.optString("fecha_recibo").takeIf { it.isNotBlank() }
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        // ISO timestamps are reformatted to day/month/year with hours and minutes. Text that does
        // not parse is cut to 16 characters with the T replaced by a space, and a missing date
        // uses the current time.
        val formattedDate = receiptDate?.let { raw ->
            runCatching { LocalDateTime.parse(raw).format(formatter) }.getOrElse {
                raw.take(16).replace('T', ' ')
            }
        } ?: LocalDateTime.now().format(formatter)
        // The folio falls back to venta_folio and then to the operation uuid, and only its last 12
        // characters are kept.
        val folio = visit.optString("folio", visit.optString("venta_folio", visit.optString("operacion_uuid"))).takeLast(12)
        content.addView(Ui.card(this, Ui.vertical(this, 7).apply {
            addView(Ui.amount(this@SaleChangeActivity, businessName).apply {
                gravity = Gravity.CENTER_HORIZONTAL; textSize = 25f
            })
            if (folio.isNotBlank()) addView(Ui.muted(this@SaleChangeActivity, "COMPROBANTE #$folio").apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(Ui.divider(this@SaleChangeActivity))
            addView(Ui.infoRow(this@SaleChangeActivity, "Cliente", null, visit.optString("cliente_nombre", clientName)))
            addView(Ui.infoRow(this@SaleChangeActivity, "Fecha", null, formattedDate))
            addView(Ui.infoRow(this@SaleChangeActivity, "Vendedor", null, session.userName.ifBlank { "Repartidor" }))
            addView(Ui.divider(this@SaleChangeActivity))
            addView(Ui.sectionLabel(this@SaleChangeActivity, "Productos"))
            val items = visit.optJSONArray("items")
            var printedSaleLines = 0
            if (items != null) for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val boxes = item.optInt("cantidad_venta_cajas")
                val loose = item.optInt("cantidad_venta_unidades_sueltas")
                val units = item.optInt("cantidad_venta_nueva")
                // Items without any sale quantity, such as pure changes, are skipped and not
                // counted.
                if (boxes <= 0 && loose <= 0 && units <= 0) continue
                printedSaleLines++
                val quantity = if (boxes > 0 || loose > 0) {
                    ProductQuantityFormatter.formatBoxesAndLoose(boxes, loose)
                } else {
                    ProductQuantityFormatter.format(units, ProductPackaging(false, 1))
                }
                val unitPrice = item.optDouble("precio_unitario")
                val unitsPerBox = item.optInt("unidades_por_caja", 1).coerceAtLeast(1)
                val boxPrice = item.optDouble("precio_caja", unitPrice * unitsPerBox)
                // Units replaced out of a sold box are taken off at the box price per unit. For
                // example, a 60.0 box of 12 with 2 replaced gives 2 × 5.0 = 10.0.
                val boxChangeDiscount = item.optInt("cantidad_reemplazada_desde_caja_vendida") *
                    (boxPrice / unitsPerBox)
                val lineDiscount = item.optDouble("importe_descuento_promocion")
                // Only boxes and loose units are priced here, and the result is clamped at zero.
                // For example, 2 boxes × 60.0 + 3 loose × 5.0 − 10.0 box change − 5.0 discount =
                // 120.0.
                val amount = maxOf(
                    0.0,
                    boxes * boxPrice + loose * unitPrice - boxChangeDiscount - lineDiscount
                )
                // An amount of 0 or less prints no price. This includes items that carry only a
                // total count, since only boxes and loose pieces are priced.
                addView(Ui.infoRow(this@SaleChangeActivity,
                    item.optString("producto_nombre", "Producto"), quantity, if (amount > 0.001) money(amount) else ""))
            }
            if (printedSaleLines == 0) addView(Ui.muted(this@SaleChangeActivity, "Sin venta nueva"))
            addView(Ui.divider(this@SaleChangeActivity))
            // The subtotal prefers the value before promotions and falls back to the gross sale.
            // The change adjustment adds the unreplaced deduction and the sold-box discount.
            val subtotal = visit.optDouble("subtotal_venta_antes_promocion",
                visit.optDouble("subtotal_venta_bruta"))
            val promotionDiscount = visit.optDouble("importe_descuento_promociones")
            val changeAdjustment = visit.optDouble("importe_deduccion_no_reemplazado") +
                visit.optDouble("importe_descuento_cambio_desde_caja")
            val appliedBalance = visit.optDouble("saldo_favor_aplicado")
            if (subtotal > 0.001) addView(Ui.infoRow(this@SaleChangeActivity, "Subtotal", null, money(subtotal)))
            if (promotionDiscount > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Descuento promoción", null, "-${money(promotionDiscount)}"))
            if (changeAdjustment > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Ajuste por cambio", null, "-${money(changeAdjustment)}"))
            if (appliedBalance > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Saldo aplicado", null, "-${money(appliedBalance)}"))
            addView(Ui.divider(this@SaleChangeActivity))
            addView(Ui.horizontal(this@SaleChangeActivity, 8).apply {
                addView(Ui.subtitle(this@SaleChangeActivity, "TOTAL").apply { setPadding(0, 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.amount(this@SaleChangeActivity, money(visit.optDouble("importe_a_cobrar"))).apply { textSize = 27f })
            })
            // Lists only the payment methods above 0.001; with none, no payment line is shown.
            val payments = buildList {
                val cash = visit.optDouble("efectivo_recibido")
                if (cash > 0.001) add("Efectivo ${money(cash)}")
                val transfer = visit.optDouble("transferencia_recibida")
                if (transfer > 0.001) add("Transferencia ${money(transfer)}")
                val credit = visit.optDouble("credito_generado")
                if (credit > 0.001) add("Crédito ${money(credit)}")
            }
            if (payments.isNotEmpty()) {
                addView(Ui.muted(this@SaleChangeActivity, "Pago: ${payments.joinToString(" · ")}"))
            }
            val favor = visit.optDouble("saldo_favor_generado")
            if (favor > 0.001) addView(Ui.muted(this@SaleChangeActivity, "Saldo a favor: ${money(favor)}"))
            addView(Ui.divider(this@SaleChangeActivity))
            addView(Ui.muted(this@SaleChangeActivity, "Gracias por su compra").apply { gravity = Gravity.CENTER_HORIZONTAL })
        }))
        // Printing needs a configured thermal printer; otherwise the printer settings open and
        // nothing is printed.
        content.addView(Ui.button(this, "Imprimir recibo 50 mm") {
            val printerSettings = ThermalPrinterPreferences(this)
            if (!printerSettings.configured) {
                Ui.toast(this, "Configura primero la impresora térmica.")
                startActivity(Intent(this, PrinterSettingsActivity::class.java))
            } else lifecycleScope.launch {
                SaleChangeReceiptPrinter(this@SaleChangeActivity, visit).print()
            }
        })
        // Because the dialog cannot be cancelled, only Cerrar closes it, which reports RESULT_OK
        // and finishes the activity.
        MaterialAlertDialogBuilder(this).setView(Ui.scroll(this, content)).setCancelable(false)
            .setPositiveButton("Cerrar") { _, _ -> setResult(Activity.RESULT_OK); finish() }
            .show()
    }
}
