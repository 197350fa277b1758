package com.ralderel.rutapan

import android.widget.EditText
import android.widget.LinearLayout

class SaleChangeActivity : BaseActivity() {
    /**
     * Null when nothing is chosen. Rows whose id matches are drawn as selected.
     */
    private var selectedSaleProductId: Int? = null
    private val entries = mutableListOf<ProductEntry>()

    private lateinit var saleSearch: EditText
    private lateinit var saleSearchResults: LinearLayout
    private lateinit var saleSelectedContainer: LinearLayout
    private lateinit var saleMovementSummary: LinearLayout

    private fun renderSaleSearchResults() {
        // Renders can run before the lateinit views are assigned; returning early avoids
        // UninitializedPropertyAccessException.
        if (!::saleSearchResults.isInitialized) return
        saleSearchResults.removeAllViews()
        // The query and the names go through the same normalizedSearch, so the contains check
        // compares like with like.
        val query = normalizedSearch(saleSearch.text?.toString() ?: "")
        if (query.isBlank()) {
            saleSearchResults.addView(Ui.muted(this, "Escribe parte del nombre para buscar."))
            return
        }
        // Entries with nothing available still match when they already carry a sale, so a product
        // sold out by this sale can be reopened to edit it. At most six results are shown.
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

    private fun renderSelectedSaleProduct(entry: ProductEntry) {
        if (!::saleSelectedContainer.isInitialized) return
        saleSelectedContainer.removeAllViews()
        // These field views are reused on every render, and an Android view added to a second
        // parent throws IllegalStateException, so they are detached from the previous card first.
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
                    // Results are replaced after the search text is set, leaving only the
                    // selection notice.
                    saleSearchResults.removeAllViews()
                    saleSearchResults.addView(Ui.muted(this, "Producto seleccionado."))
                }
            )
        }
    }
}
