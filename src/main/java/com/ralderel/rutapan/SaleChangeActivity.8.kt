package com.ralderel.rutapan

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

class SaleChangeActivity : BaseActivity() {
    private var localProspectCommitted = false
    private var localProspectUuid = ""
    private var clientName: String = ""

    override fun onBackPressed() {
        // A new client's preliminary local stop exists and its sale isn't saved yet, so leaving
        // asks for confirmation. Confirming runs cancelVisitAndFinish, which removes that
        // temporary stop from the phone.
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

    private fun showReceipt(visit: JSONObject, duplicate: Boolean, pendingSync: Boolean = false) {
        val businessName = BusinessIdentity.absorb(visit, session).ifBlank { "RutaPan" }
        // The pending-sync message wins over the duplicate message when both flags are set.
        if (pendingSync) {
            Ui.toast(this, "Visita guardada en el teléfono. Se sincronizará automáticamente.")
        } else if (duplicate) Ui.toast(this, "Comprobante recuperado sin duplicar la operación.")
        val content = Ui.vertical(this, 14)
        content.addView(Ui.heroTitle(this, "Comprobante Digital"))
        content.addView(Ui.eyebrow(this, "Venta confirmada exitosamente"))
        val receiptDate = visit.optString("fecha_recibo").takeIf { it.isNotBlank() }
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        val formattedDate = receiptDate?.let { raw ->
            runCatching { LocalDateTime.parse(raw).format(formatter) }.getOrElse {
                // Falls back to the first 16 characters of the raw stamp with the T turned into a
                // space, so the minutes stay readable.
                raw.take(16).replace('T', ' ')
            }
        } ?: LocalDateTime.now().format(formatter)
        // Tries folio, then venta_folio, then operacion_uuid. A fallback is used only when the key
        // is absent. Keeping the last 12 characters shortens long identifiers.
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
                // Lines with no new sale quantity in any unit are left off the receipt.
                if (boxes <= 0 && loose <= 0 && units <= 0) continue
                printedSaleLines++
                val quantity = if (boxes > 0 || loose > 0) {
                    ProductQuantityFormatter.formatBoxesAndLoose(boxes, loose)
                } else {
                    ProductQuantityFormatter.format(units, ProductPackaging(false, 1))
                }
                val unitPrice = item.optDouble("precio_unitario")
                // Clamped to at least 1 so the per-unit divisions below never divide by zero.
                val unitsPerBox = item.optInt("unidades_por_caja", 1).coerceAtLeast(1)
                // When no box price is given, it is derived as unit price × units per box, e.g. 12
                // × 5.0 = 60.0.
                val boxPrice = item.optDouble("precio_caja", unitPrice * unitsPerBox)
                // Units replaced out of a sold box are charged at the box price per unit. For
                // example, a 60.0 box of 12 with 2 replaced gives 2 × 5.0 = 10.0.
                val returnSurcharge = item.optInt("cantidad_reemplazada_desde_caja_vendida") *
                    (boxPrice / unitsPerBox)
                val lineDiscount = item.optDouble("importe_descuento_promocion")
                // Only boxes and loose units are priced here, and the result is clamped at zero.
                // For example, 2 boxes × 60.0 + 3 loose × 5.0 − 10.0 surcharge − 5.0 discount =
                // 120.0.
                val amount = maxOf(
                    0.0,
                    boxes * boxPrice + loose * unitPrice - returnSurcharge - lineDiscount
                )
                addView(Ui.infoRow(this@SaleChangeActivity,
                    item.optString("producto_nombre", "Producto"), quantity, if (amount > 0.001) money(amount) else ""))
            }
            if (printedSaleLines == 0) addView(Ui.muted(this@SaleChangeActivity, "Sin venta nueva"))
            addView(Ui.divider(this@SaleChangeActivity))
            // The pre-promotion subtotal is preferred. A missing key gives NaN, which fails the >
            // 0.001 checks below, so the row is hidden.
            val subtotal = visit.optDouble("subtotal_venta_antes_promocion",
                visit.optDouble("subtotal_venta_bruta"))
            val promotionDiscount = visit.optDouble("importe_descuento_promociones")
            val unsoldAdjustment = visit.optDouble("importe_deduccion_no_reemplazado") +
                visit.optDouble("importe_descuento_cambio_desde_caja")
            val appliedBalance = visit.optDouble("saldo_favor_aplicado")
            // The 0.001 threshold hides zero amounts and rounding residue.
            if (subtotal > 0.001) addView(Ui.infoRow(this@SaleChangeActivity, "Subtotal", null, money(subtotal)))
            if (promotionDiscount > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Descuento promoción", null, "-${money(promotionDiscount)}"))
            if (unsoldAdjustment > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Ajuste por cambio", null, "-${money(unsoldAdjustment)}"))
            if (appliedBalance > 0.001) addView(Ui.infoRow(this@SaleChangeActivity,
                "Saldo aplicado", null, "-${money(appliedBalance)}"))
            addView(Ui.divider(this@SaleChangeActivity))
            addView(Ui.horizontal(this@SaleChangeActivity, 8).apply {
                addView(Ui.subtitle(this@SaleChangeActivity, "TOTAL").apply { setPadding(0, 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.amount(this@SaleChangeActivity, money(visit.optDouble("importe_a_cobrar"))).apply { textSize = 27f })
            })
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
        content.addView(Ui.button(this, "Imprimir recibo 50 mm") {
            val printerSettings = ThermalPrinterPreferences(this)
            // When no printer is configured, this opens the settings instead, and the user must
            // press print again.
            if (!printerSettings.configured) {
                Ui.toast(this, "Configura primero la impresora térmica.")
                startActivity(Intent(this, PrinterSettingsActivity::class.java))
            } else lifecycleScope.launch {
                when (val result = ThermalPrinterClient.sendTestPrint(this@SaleChangeActivity,
                    printerSettings.endpoint(), printerSettings.port, buildSaleReceiptBytes(visit))) {
                    is AppResult.Success -> Ui.toast(this@SaleChangeActivity, "Recibo enviado a la impresora")
                    is AppResult.Failure -> Ui.toast(this@SaleChangeActivity, result.message)
                }
            }
        })
        // The dialog can't be dismissed by tapping outside. Only Cerrar closes it, which reports
        // RESULT_OK and finishes the activity.
        MaterialAlertDialogBuilder(this).setView(Ui.scroll(this, content)).setCancelable(false)
            .setPositiveButton("Cerrar") { _, _ -> setResult(Activity.RESULT_OK); finish() }
            .show()
    }
}
