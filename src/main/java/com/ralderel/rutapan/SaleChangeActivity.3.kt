package com.ralderel.rutapan

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.Normalizer
import java.util.Locale

class SaleChangeActivity : BaseActivity() {
    private enum class VisitStep(val number: Int, val title: String, val help: String) {
        CHANGES(1, "Cambios y Retiros", "Selecciona un producto y captura únicamente lo que vas a retirar o reponer."),
        SALE(2, "Venta", "Busca el producto que el cliente compra y captura cajas o piezas."),
        PAYMENT(3, "Cobro y Pago", "Confirma el total y elige la forma de pago del cliente.")
    }

    private val entries = mutableListOf<ProductEntry>()
    private lateinit var saleSearchResults: LinearLayout
    private lateinit var saleSelectedContainer: LinearLayout
    private lateinit var saleMovementSummary: LinearLayout
    private lateinit var changeSearch: EditText
    private lateinit var changeSearchResults: LinearLayout
    private lateinit var changeSelectedContainer: LinearLayout
    private lateinit var changeMovementSummary: LinearLayout
    private lateinit var saleSearch: EditText
    private lateinit var salePreview: TextView
    private lateinit var saleEmpty: View
    private var selectedChangeProductId: Int? = null

    /**
     * Lowercases, splits accented letters with NFD and strips the combining marks, so "Piña " and
     * "pina" both become "pina" and match each other.
     */
    private fun normalizedSearch(value: String): String {
        val base = value.lowercase(Locale.getDefault())
        return Normalizer.normalize(base, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
    }

    private fun renderChangeSearchResults() {
        // This can run before the change panel is built, so it does nothing until the views exist.
        if (!::changeSearchResults.isInitialized) return
        changeSearchResults.removeAllViews()
        val query = normalizedSearch(changeSearch.text?.toString().orEmpty())
        if (query.isBlank()) {
            changeSearchResults.addView(Ui.muted(this, "Escribe parte del nombre para buscar."))
            return
        }
        // Only the first six matches are shown, in the order of entries.
        val matches = entries
            .filter { normalizedSearch(it.name).contains(query) }
            .take(6)
        if (matches.isEmpty()) {
            changeSearchResults.addView(Ui.empty(this, "No se encontraron productos con esa búsqueda."))
            return
        }
        matches.forEach { entry ->
            val selected = selectedChangeProductId == entry.id
            changeSearchResults.addView(Ui.compactChoice(this, entry.name, selected) {
                // Picking a product replaces the result list with a hint but keeps the typed text,
                // so the next edit searches again.
                selectedChangeProductId = entry.id
                renderSelectedChangeProduct(entry)
                changeSearch.clearFocus()
                changeSearchResults.removeAllViews()
                changeSearchResults.addView(Ui.muted(this, "Producto seleccionado. Escribe otra búsqueda para cambiarlo."))
            })
        }
    }

    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun renderSelectedChangeProduct(entry: ProductEntry) {
        // The product cannot be shown until the container exists.
        if (!::changeSelectedContainer.isInitialized) return
        changeSelectedContainer.removeAllViews()
        // The entry's input views are reused between renders, so free them from their previous parent first.
        listOf(entry.clientBefore, entry.retired, entry.replaced, entry.reason, entry.changeStatus).forEach(::detach)
        val content = Ui.vertical(this, 8)
        content.addView(Ui.subtitle(this, entry.name))
        content.addView(Ui.muted(this, priceLabel(entry)))
        content.addView(labeledQuantity("En cliente (piezas)", entry.clientBefore))
        content.addView(labeledQuantity("Retirar (piezas)", entry.retired,
            if (entry.allowsBoxSale) "Puedes retirar piezas sueltas aunque el producto se venda por caja." else ""))
        content.addView(labeledQuantity("Reponer (piezas)", entry.replaced,
            "Lo repuesto no se cobra como venta."))
        if (entry.allowsBoxSale) {
            content.addView(Ui.secondaryButton(this, "Opciones de caja (solo si aplica)") {
                showBoxChangeOptions(entry)
            })
        }
        content.addView(entry.reason)
        content.addView(entry.changeStatus)
        changeSelectedContainer.addView(Ui.card(this, content))
    }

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
                // Only "Usar unidades de una caja vendida" asks for a unit count. Any other choice
                // resets replacedFromSoldBox to 0, so a count from an earlier choice never
                // lingers.
                if (which == 1) {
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
     * A product counts as moved when its client count differs from the recorded one, or when any
     * retired, replaced or from-sold-box quantity is above zero. Editing only the count still
     * lists it.
     */
    private fun hasChangeMovement(entry: ProductEntry) =
        intOf(entry.clientBefore) != entry.recordedClientBefore ||
            intOf(entry.retired) > 0 || intOf(entry.replaced) > 0 || intOf(entry.replacedFromSoldBox) > 0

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
                // The count appears only when it differs from the recorded client stock.
                if (intOf(entry.clientBefore) != entry.recordedClientBefore) append(" · conteo ${ProductQuantityFormatter.format(intOf(entry.clientBefore), packaging)}")
            }
            val selected = selectedChangeProductId == entry.id
            changeMovementSummary.addView(Ui.compactChoice(this, summary, selected) {
                // Tapping a summary row selects that product again and puts its name into the
                // search field.
                selectedChangeProductId = entry.id
                changeSearch.setText(entry.name)
                renderSelectedChangeProduct(entry)
                changeSearchResults.removeAllViews()
                changeSearchResults.addView(Ui.muted(this, "Producto seleccionado."))
            })
        }
    }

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
        // The first render runs after the containers exist and the listener is attached, so the
        // panel does not open blank.
        renderSaleSearchResults()
        renderSaleMovementSummary()
        salePreview = Ui.amount(this@SaleChangeActivity, "")
        addView(Ui.highlightedCard(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 8).apply {
            addView(Ui.muted(this@SaleChangeActivity, "Venta actual"))
            addView(salePreview)
        }))
        addView(Ui.button(this@SaleChangeActivity, "Continuar al cobro") {
            // The payment step opens only after the sale passes validation.
            if (validateSaleStep()) showStep(VisitStep.PAYMENT)
        })
        addView(Ui.secondaryButton(this@SaleChangeActivity, "Regresar a cambios") { showStep(VisitStep.CHANGES) })
    }

    /**
     * Pieces still on the truck for sale: the truck stock minus what was handed back as
     * replacement, floored at zero. For example, truckBefore 10 and replaced 3 gives 7; replaced
     * 12 gives 0 rather than -2.
     */
    private fun saleAvailable(entry: ProductEntry) = (entry.truckBefore - intOf(entry.replaced)).coerceAtLeast(0)

}
