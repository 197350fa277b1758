package com.ralderel.rutapan

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject

class SaleChangeActivity : BaseActivity() {
    private class SimpleItemSelectedListener(private val onChange: () -> Unit) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onChange()
        }

        /**
         * Losing the selection needs no recalculation, so this is a no-op.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    /**
     * "number" is the step's position in the three-step flow shown to the user.
     */
    private enum class VisitStep(val number: Int, val title: String, val help: String) {
        CHANGES(1, "Cambios y Retiros", "Selecciona un producto y captura únicamente lo que vas a retirar o reponer."),
        SALE(2, "Venta", "Busca el producto que el cliente compra y captura cajas o piezas."),
        PAYMENT(3, "Cobro y Pago", "Confirma el total y elige la forma de pago del cliente.")
    }

    private val entries = mutableListOf<ProductEntry>()
    private var clientName = ""
    private var creditAllowed = false

    private lateinit var root: LinearLayout
    private lateinit var stepIndicator: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepHelp: TextView
    private lateinit var changesPanel: LinearLayout
    private lateinit var salePanel: LinearLayout
    private lateinit var paymentPanel: LinearLayout

    private lateinit var changeUnitsPreview: TextView
    private lateinit var changeValuePreview: TextView
    private lateinit var changeSearch: EditText
    private lateinit var changeSearchResults: LinearLayout
    private lateinit var changeSelectedContainer: LinearLayout
    private lateinit var changeMovementSummary: LinearLayout

    private lateinit var appliedCredit: EditText
    private lateinit var cash: EditText
    private lateinit var transfer: EditText
    private lateinit var credit: EditText
    private lateinit var transferReference: EditText
    private lateinit var notes: EditText

    private fun render(products: List<JSONObject>) {
        // Views and entries are both cleared so calling render again rebuilds from the given
        // products instead of appending duplicate rows.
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

        stepIndicator = Ui.badge(this, "PASO 1 DE 3", "#2E68EE", "#DDEAFF")
        stepTitle = Ui.subtitle(this, "").apply { setPadding(0, 0, 0, 0) }
        stepHelp = Ui.muted(this, "")

        root.addView(
            Ui.horizontal(this, 10).apply {
                addView(stepIndicator)
                // Zero width with weight 1 lets the title take whatever space the badge leaves.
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
            val replacementMode = Spinner(this).apply {
                adapter = ArrayAdapter(this@SaleChangeActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Cambio normal / descontar lo no cubierto", "Tomar unidades de la caja vendida", "Abrir otra caja para reponer"))
            }
            val replacementFromBox = numberField()
            val reason = Ui.decorateInput(this, EditText(this).apply {
                hint = "Motivo del cambio o retiro"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            })
            val summary = Ui.muted(this, "")
            val visitSummary = Ui.muted(this, "")

            // Each product row resolves its prices from fallbacks. The unit price falls back to
            // "precio". Box sale is offered only when the product allows it and a box holds more
            // than one unit. A missing box price is units per box times "precio", e.g. 12 × 10.0 =
            // 120.0. If "precio" itself is absent, org.json's optDouble yields NaN.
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
                summary,
                visitSummary
            )

            // One watcher is shared by all numeric fields of this product. Every keystroke in any
            // of them recomputes all totals, not just this row's.
            val watcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refreshAll()
                override fun afterTextChanged(s: android.text.Editable?) = Unit
            }
            listOf(before, retired, replaced, soldBoxes, sale, replacementFromBox).forEach { it.addTextChangedListener(watcher) }
            // Android can report an initial selection when the spinner is first laid out, which
            // triggers one extra refreshAll.
            replacementMode.onItemSelectedListener = SimpleItemSelectedListener { refreshAll() }
        }

        appliedCredit = moneyField()
        cash = moneyField()
        transfer = moneyField()
        credit = moneyField()
        // Credit can be typed only when the client is allowed credit. The field still takes part
        // in the money watcher.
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

        listOf(appliedCredit, cash, transfer, credit).forEach { it.addTextChangedListener(moneyWatcher) }

        // The changes panel is built after the loop so it can list every entry. When there are no
        // products, its search and summary views stay uninitialized.
        changesPanel = buildChangesPanel(products.isEmpty())
        salePanel = buildSalePanel()
        paymentPanel = buildPaymentPanel()

        root.addView(changesPanel)
        root.addView(salePanel)
        root.addView(paymentPanel)

        // This starts on the first step, matching the initial "PASO 1 DE 3" badge.
        showStep(VisitStep.CHANGES)

        // This runs last so the totals reflect the prefilled client quantities once every panel
        // exists.
        refreshAll()
    }

    private fun buildChangesPanel(productsEmpty: Boolean): LinearLayout {
        val panel = Ui.vertical(this, 0)

        if (productsEmpty) {
            panel.addView(Ui.empty(this, "No hay productos registrados para esta visita."))
        } else {
            // These lateinit views are assigned only on the non-empty branch. Any code touching
            // them must not run when the product list is empty.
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
            changeSearch.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderChangeSearchResults()
                override fun afterTextChanged(s: android.text.Editable?) = Unit
            })
            // This renders once with the empty query so the results area is populated before the
            // user types.
            renderChangeSearchResults()
            renderChangeMovementSummary()
        }

        // Moving to the sale step is gated by validateReplacementStep. On failure the user stays
        // on the changes step.
        panel.addView(Ui.button(this, "Continuar a venta") {
            if (validateReplacementStep()) showStep(VisitStep.SALE)
        })
        panel.addView(Ui.secondaryButton(this, "Cancelar visita") { cancelVisitAndFinish() })
        return panel
    }

}
