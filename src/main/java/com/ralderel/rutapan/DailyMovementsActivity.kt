/*
 * Shows the driver's sales and collections for today and rebuilds the whole screen each time data
 * arrives from loadDriverData on resume. render reads totals from a summary object whose key names
 * depend on a flujo_version flag, then lists the day's movements as cards. It also keeps a copy of
 * the data so the print button can send the last shown breakdown to the thermal printer. Movements
 * of type "visita" get a detailed card with items and payment methods; every other type gets the
 * simpler legacy card.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class DailyMovementsActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * Holds the payload from the last render. It stays null until the first render, and
     * printFinalSummary does nothing while it is null.
     */
    private var lastData: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "movimientos")))
    }

    /**
     * Reloads on every resume so the numbers are current after returning from another screen.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        loadDriverData { data, _ -> render(data) }
    }

    private fun render(data: JSONObject) {
        // Re-parsing the data from its string form makes an independent copy, so later changes to
        // data do not change what gets printed.
        lastData = JSONObject(data.toString())
        // Clearing first stops each reload from adding a second copy of every view.
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Ventas y Cobros"))
        root.addView(Ui.eyebrow(this, "Resumen simple de la recaudación de hoy"))

        val summary = data.optJSONObject("resumen") ?: JSONObject()
        // Summary keys differ between the v2 flow and the older one
        val v2 = summary.optString("flujo_version") == "v2"
        // With org.json, optDouble returns NaN for a key that is missing under the chosen naming
        // scheme.
        val saleGross = summary.optDouble(if (v2) "venta_bruta" else "total")
        val toCharge = summary.optDouble(if (v2) "importe_a_cobrar" else "ventas_netas")
        val cash = summary.optDouble(if (v2) "efectivo_recibido" else "efectivo")
        val transfer = summary.optDouble(if (v2) "transferencia_recibida" else "transferencia")
        val credit = summary.optDouble(if (v2) "credito_generado" else "credito")
        val payments = Ui.vertical(this, 8)
        payments.addView(Ui.muted(this, "TOTAL VENTAS"))
        payments.addView(Ui.amount(this, money(saleGross)).apply { textSize = 30f })
        payments.addView(Ui.divider(this))
        payments.addView(Ui.infoRow(this, "Importe a cobrar", value = money(toCharge)))
        payments.addView(Ui.infoRow(this, "Efectivo", value = money(cash)))
        payments.addView(Ui.infoRow(this, "Transferencias", value = money(transfer)))
        // The 0.001 threshold hides credit that is zero or only rounding residue. A NaN value also
        // fails the check, so no row is shown for it.
        if (credit > 0.001) payments.addView(Ui.infoRow(this, "Crédito", value = money(credit)))
        root.addView(Ui.card(this, payments))
        root.addView(
            Ui.button(this, "Imprimir desglose final 50 mm") {
                printFinalSummary()
            }
        )

        root.addView(Ui.sectionLabel(this, "Últimos movimientos de hoy"))
        val movements = data.array("movimientos_dia")
        // An empty list shows this placeholder, and the forEach below then adds nothing.
        if (movements.isEmpty()) {
            root.addView(Ui.empty(this, "Todavía no hay ventas o cobros registrados."))
        }
        movements.forEach { movement ->
            root.addView(movementCard(movement))
        }
    }

    private fun printFinalSummary() {
        val data = lastData ?: return
        val prefs = ThermalPrinterPreferences(this)
        // Without a configured printer, the user is sent to the printer settings screen and
        // nothing is printed.
        if (!prefs.configured) {
            Ui.toast(this, "Configura primero la impresora térmica.")
            startActivity(Intent(this, PrinterSettingsActivity::class.java))
            return
        }
        // The coroutine runs in the activity's lifecycle scope, and any failure is reported as a
        // toast, using the exception message when there is one.
        lifecycleScope.launch {
            try {
                ThermalPrinterManager(this@DailyMovementsActivity).printRouteSummary(data, session.userName)
                Ui.toast(this@DailyMovementsActivity, "Desglose enviado a la impresora.")
            } catch (e: Exception) {
                Ui.toast(this@DailyMovementsActivity, e.message ?: "No fue posible imprimir el desglose.")
            }
        }
    }

    private fun movementCard(movement: JSONObject): View {
        if (movement.optString("tipo") != "visita") return legacyMovementCard(movement)

        val saleGross = movement.optDouble("venta_bruta")
        val toCharge = movement.optDouble("importe_a_cobrar")
        val cash = movement.optDouble("efectivo")
        val transfer = movement.optDouble("transferencia")
        val credit = movement.optDouble("credito")
        // Counts item lines, not units. For example, items with cantidad_venta_nueva 3 and 0 give
        // sold = 1.
        val sold = movement.array("items").count { it.optInt("cantidad_venta_nueva") > 0 }
        val changed = movement.array("items").count { it.optInt("cantidad_retirada_cliente") > 0 }

        val body = Ui.vertical(this, 6)
        val top = Ui.horizontal(this, 8)
        val names = Ui.vertical(this, 0)
        names.addView(Ui.subtitle(this, movement.optString("cliente_nombre")).apply { setPadding(0, 0, 0, 0) })
        names.addView(Ui.muted(this, movement.optString("creado_en")))
        // A zero width with weight 1 lets the names fill the leftover space, which pushes the
        // amount to the right edge.
        top.addView(names, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(Ui.amount(this, money(toCharge)).apply { textSize = 19f })
        body.addView(top)

        val activity = buildList {
            // Builds singular or plural Spanish text: sold = 1 gives "1 producto vendido" and sold
            // = 2 gives "2 productos vendidos".
            if (sold > 0) add("$sold producto${if (sold == 1) "" else "s"} vendido${if (sold == 1) "" else "s"}")
            if (changed > 0) add("$changed cambio${if (changed == 1) "" else "s"}")
        }
        if (activity.isNotEmpty()) body.addView(Ui.muted(this, activity.joinToString(" · ")))
        val payment = buildList {
            if (cash > 0.001) add("Efectivo ${money(cash)}")
            if (transfer > 0.001) add("Transferencia ${money(transfer)}")
            if (credit > 0.001) add("Crédito ${money(credit)}")
        }
        if (payment.isNotEmpty()) body.addView(Ui.muted(this, payment.joinToString(" · ")))
        // The gross sale appears only when it is positive and not exactly equal to the amount to
        // charge, compared as exact doubles.
        if (saleGross > 0.001 && saleGross != toCharge) body.addView(Ui.muted(this, "Venta antes de ajustes: ${money(saleGross)}"))
        return Ui.card(this, body)
    }

    private fun legacyMovementCard(movement: JSONObject): View {
        val isSale = movement.optString("tipo") == "venta"
        val body = Ui.vertical(this, 6)
        body.addView(Ui.subtitle(this, (if (isSale) "Venta" else "Movimiento") + " · " + movement.optString("cliente_nombre")).apply { setPadding(0, 0, 0, 0) })
        body.addView(Ui.muted(this, movement.optString("creado_en")))
        // The amount comes from "total" and falls back to "total_valor" when "total" is missing.
        body.addView(Ui.amount(this, money(movement.optDouble("total", movement.optDouble("total_valor")))).apply { textSize = 20f })
        return Ui.card(this, body)
    }
}
