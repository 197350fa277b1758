package com.ralderel.rutapan

import android.provider.Settings
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SaleChangeActivity : BaseActivity() {
    private var routeId = 0
    private var stopId = 0
    private var clientId = 0
    private var clientName = ""
    private val entries = mutableListOf<ProductEntry>()
    private lateinit var cash: EditText
    private lateinit var transfer: EditText
    private lateinit var transferReference: EditText
    private lateinit var credit: EditText
    private lateinit var notes: EditText
    private var localProspectUuid = ""
    private var prospectDraft: JSONObject? = null
    private var localProspectCommitted = false

    private fun fillPendingCredit() {
        // If the calculation fails, a message is shown and the credit field is left unchanged.
        val totals = try { calculate(false) } catch (exception: Exception) {
            Ui.toast(this, exception.message ?: "Revisa las cantidades."); return
        }
        // Credit takes whatever cash and transfer leave unpaid, floored at zero so overpayment
        // never becomes negative credit. For example, a 150.00 charge with 100.00 cash and 20.00
        // transfer leaves 30.00.
        credit.setText(formatAmount(maxOf(0.0, totals.chargeAmount - doubleOf(cash) - doubleOf(transfer))))
    }

    private fun buildPayload(totals: VisitTotals): JSONObject {
        val items = JSONArray()
        // A product with no matching line sends JSON null for its promotion fields and 0.0 as its
        // discount.
        val linesByProduct = totals.lines.associateBy { it.productId }
        entries.forEach { entry ->
            val before = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            val sale = intOf(entry.newSale)
            val soldBoxes = intOf(entry.soldBoxes)
            val mode = boxModeCode(entry)
            // Units taken from a sold box to cover replacements are subtracted only in the
            // "caja_vendida_cubre_cambio" mode. For example, 2 boxes of 12 plus 3 loose minus 4
            // used gives 23 units of new sale.
            val usedForChange = if (mode == "caja_vendida_cubre_cambio") {
                intOf(entry.replacedFromSoldBox)
            } else 0
            val totalSale = soldBoxes * entry.unitsPerBox + sale - usedForChange
            // A product is sent if any quantity is nonzero or the client count differs from the
            // recorded one, so correcting a count down to zero still reaches the server.
            val changed = before > 0 || retired > 0 || replaced > 0 || soldBoxes > 0 || sale > 0 ||
                before != entry.recordedClientBefore

            if (changed) {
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

        // ANDROID_ID can come back null, and orEmpty turns that into an empty string.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val payload = JSONObject()
            .put("operacion_uuid", UUID.randomUUID().toString())
            .put("ruta_id", routeId).put("parada_id", stopId).put("cliente_id", clientId)
            .put("resultado", "atendida").put("items", items)
            .put("saldo_favor_aplicado", totals.priorCreditApplied)
            .put("efectivo_recibido", totals.cash)
            .put("transferencia_recibida", totals.transfer)
            .put("credito_generado", totals.credit)
            .put("referencia_transferencia", transferReference.text?.toString().orEmpty())
            .put("notas", notes.text?.toString().orEmpty())
            .put("device_id", deviceId).put("version_app", "2.19.1-native")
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
        return payload
    }

    private fun confirmAndSave() {
        if (!validateSaleStep()) return
        val totals = try { calculate(true) } catch (exception: Exception) {
            Ui.toast(this, exception.message ?: "El cobro no coincide con el total."); return
        }
        val payment = mutableListOf<String>()
        // The 0.001 threshold treats tiny floating-point remainders as zero when listing payment
        // methods.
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

        MaterialAlertDialogBuilder(this).setTitle("Guardar visita").setMessage(message)
            .setNegativeButton("Regresar", null)
            .setPositiveButton("Guardar") { _, _ -> saveOfflineFirst(buildPayload(totals)) }
            .show()
    }

    private fun saveOfflineFirst(payload: JSONObject) {
        val operationUuid = payload.optString("operacion_uuid")
        // With a local prospect, the prospect and the visit are queued together as one operation
        // under the visit's UUID.
        if (localProspectUuid.isNotBlank() && prospectDraft != null) {
            val envelope = JSONObject()
                .put("local_prospect_uuid", localProspectUuid)
                .put("operacion_uuid", operationUuid)
                .put("prospecto", JSONObject(prospectDraft.toString()))
                .put("visita", JSONObject(payload.toString()))
            offlineStore.queueOperation(
                "registrar_prospecto_con_venta_offline", envelope, routeId, stopId, operationUuid
            )
            // This flag stops cancelVisitAndFinish from removing the prospect sale once it has
            // been queued.
            localProspectCommitted = true
        } else {
            offlineStore.queueOperation("guardar_visita_v2", payload, routeId, stopId, operationUuid)
        }
        offlineStore.applyVisitLocally(payload)
        OfflineSyncScheduler.enqueue(this)
        // The receipt works from its own copies of the summary and items and is marked as pending,
        // because it is built before any sync is tried.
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
        // Sync is tried at once, but any failure is swallowed so the receipt is always shown.
        lifecycleScope.launch {
            try {
                OfflineSyncEngine.sync(this@SaleChangeActivity)
            } catch (exception: Exception) {
                // El recibo se muestra aunque falle la sincronización.
            }
            // The pending count covers the whole route, so work still queued from other stops also
            // shows as pending.
            val stillPending = offlineStore.pendingCount(routeId) > 0
            showReceipt(receipt, duplicate = false, pendingSync = stillPending)
        }
    }


    private fun cancelVisitAndFinish() {
        // Only a prospect sale that was never queued is removed, and leaving the screen does not
        // undo a saved one.
        if (localProspectUuid.isNotBlank() && !localProspectCommitted) {
            offlineStore.removeLocalProspectSale(localProspectUuid)
        }
        finish()
    }
}
