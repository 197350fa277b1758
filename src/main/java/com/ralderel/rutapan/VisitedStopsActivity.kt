/*
 * Shows the driver's finished visits for today as a list of cards, rebuilt from fresh data each
 * time the screen resumes. onCreate creates the root column inside the module scaffold, so root
 * must exist before any render. onResume calls load, which hands the JSON from loadDriverData to
 * render; render then clears root and adds one card per visit. Each card is built by visitCard,
 * which uses addItems for the four product sections.
 */
package com.ralderel.rutapan

import android.os.Bundle
import android.widget.LinearLayout
import org.json.JSONObject

class VisitedStopsActivity : BaseActivity() {

    /**
     * Reused across reloads, and filled only by render.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "visitas")))
    }

    override fun onResume() {
        super.onResume()
        // Loading here instead of in onCreate means that coming back to the screen fetches the
        // data again.
        load()
    }

    private fun load() {
        loadDriverData { data, _ -> render(data) }
    }

    private fun render(data: JSONObject) {
        // Without clearing, every resume would add a second copy of each card.
        root.removeAllViews()
        root.addView(Ui.title(this, "Visitas realizadas"))
        root.addView(Ui.muted(this, "Historial separado de producto retirado, reemplazo, venta nueva y cobro real."))
        val visits = data.array("visitas_realizadas")
        // An empty history shows a placeholder and returns before any card is built.
        if (visits.isEmpty()) {
            root.addView(Ui.empty(this, "Todavía no hay visitas finalizadas hoy."))
            return
        }

        visits.forEach { visit -> root.addView(visitCard(visit)) }
    }

    private fun visitCard(visit: JSONObject) = Ui.card(this, Ui.vertical(this, 10).apply {
        // The number prefix appears only when the key exists: orden 3 gives "3. " before the
        // client name, and a missing key gives only the name.
        val order = if (visit.has("orden")) "${visit.optInt("orden")}. " else ""
        addView(Ui.subtitle(this@VisitedStopsActivity, "$order${visit.optString("cliente_nombre")}"))
        addView(Ui.text(this@VisitedStopsActivity, "Estado: ${visit.optString("estado").replace('_', ' ')}"))
        // A georeferenced visit takes this label even when qr_verificado is true, but the status
        // flag below still follows qr_verificado alone.
        val validationLabel = when {
            visit.optString("validacion_tipo") == "alta_georreferenciada" -> "Alta georreferenciada"
            visit.optBoolean("qr_verificado") -> "QR validado"
            else -> "Sin validación"
        }
        addView(Ui.status(this@VisitedStopsActivity, validationLabel, visit.optBoolean("qr_verificado")))

        // Newer field names first, falling back to the older ones
        val sales = visit.optDouble("venta_bruta", visit.optDouble("ventas_brutas"))
        val returned = visit.optDouble("valor_producto_retirado", visit.optDouble("devoluciones"))
        // These values have no fallback key and are NaN when missing.
        val replaced = visit.optDouble("valor_producto_reemplazado")
        val unreplaced = visit.optDouble("deduccion_no_reemplazado")
        val net = visit.optDouble("importe_a_cobrar", visit.optDouble("venta_neta"))
        val cash = visit.optDouble("efectivo_recibido")
        val transfer = visit.optDouble("transferencia_recibida")
        val credit = visit.optDouble("credito_generado")

        addView(Ui.metricPair(this@VisitedStopsActivity, "Venta nueva", money(sales), "A cobrar", money(net)))
        addView(Ui.metricPair(this@VisitedStopsActivity, "Producto retirado", money(returned), "Reemplazado", money(replaced)))
        // Cobrado counts cash plus transfer only, so 300 cash and 200 transfer show 500, and
        // credit is left out.
        addView(Ui.metricPair(this@VisitedStopsActivity, "Deducción no reemplazado", money(unreplaced), "Cobrado", money(cash + transfer)))
        addView(Ui.muted(this@VisitedStopsActivity, "Efectivo ${money(cash)} · Transferencia ${money(transfer)} · Crédito ${money(credit)}"))

        addItems("Producto retirado del cliente", visit.array("items_retirados"), "Retirado")
        addItems("Producto entregado como reemplazo", visit.array("items_reemplazados"), "Reemplazado")
        addItems("Producto sin reemplazar", visit.array("items_sin_reemplazar"), "Sin reemplazar")
        addItems("Venta nueva", visit.array("items_vendidos"), "Vendido")
    })

    /**
     * Declared as an extension so addView targets the card's column. The qualified this is needed
     * because plain this is the layout here.
     */
    private fun LinearLayout.addItems(label: String, items: List<JSONObject>, prefix: String) {
        addView(Ui.divider(this@VisitedStopsActivity))
        addView(Ui.sectionLabel(this@VisitedStopsActivity, label))
        // Given an empty list, the loop adds nothing, so only this placeholder is shown.
        if (items.isEmpty()) addView(Ui.muted(this@VisitedStopsActivity, "Sin movimientos."))
        items.forEach { item ->
            val quantity = ProductQuantityFormatter.format(item, item.optInt("cantidad"))
            addView(Ui.text(this@VisitedStopsActivity, "$prefix: ${item.optString("producto_nombre")} · $quantity · ${money(item.optDouble("subtotal"))}"))
        }
    }
}
