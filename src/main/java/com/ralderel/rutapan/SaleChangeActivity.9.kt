package com.ralderel.rutapan

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

// Nested helper types: the product entry data holder, a spinner selection listener
// that forwards to a callback, and the visit step enum with its titles and help text.
class SaleChangeActivity : BaseActivity() {
    /**
     * Equality and hashing include the view fields, so two entries are equal only when they share
     * the same widget instances.
     */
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
    private class SimpleItemSelectedListener(
        private val onChange: () -> Unit
    ) : AdapterView.OnItemSelectedListener {
        /**
         * Every selection runs the same callback, and the position and id are ignored, so the
         * callback has to read the current spinner state itself.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onChange()
        /**
         * Losing the selection does nothing, so values from the last selection stay in place.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
    /**
     * Step numbers are stored explicitly rather than taken from ordinal, and declaration order
     * matches them (1 to 3).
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
}
