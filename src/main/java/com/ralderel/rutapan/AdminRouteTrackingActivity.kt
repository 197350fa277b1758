/*
 * Shows an admin the tracking view of one delivery route. onCreate reads the route id, places an
 * empty vertical container inside the admin scaffold and calls load. load posts the id to
 * "admin_seguimiento_ruta" and hands the response's "data" object to render. render rebuilds the
 * container in a fixed order: a header card, money reconciliation metrics, four product sections,
 * incident cards, visit cards, operation history cards, then refresh and back buttons. Many
 * amounts are read with a newer key first and an older key as fallback, and visit cards prefer a
 * nested "visita" snapshot over the visit's own fields.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

class AdminRouteTrackingActivity : BaseActivity() {
    /**
     * Set once from the "ruta_id" intent extra; getIntExtra yields 0 when the extra is absent, and
     * that 0 is still posted to the server.
     */
    private var routeId: Int = 0
    /**
     * Every section is added here; it must be assigned in onCreate before load or render touch it.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeId = intent.getIntExtra("ruta_id", 0)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.admin(this, "rutas")))
        load()
    }

    private fun load() {
        runApi {
            val payload = JSONObject().put("ruta_id", routeId)
            // getJSONObject("data") throws when "data" is missing.
            val response = api.post("admin_seguimiento_ruta", payload)

            // Each call builds the whole screen from this one object, so a reload shows only the
            // latest response.
            render(response.getJSONObject("data"))
        }
    }

    private fun render(data: JSONObject) {
        // Clearing first lets the "Actualizar" button call load again without stacking a second
        // copy of every section.
        root.removeAllViews()

        val route = data.getJSONObject("ruta")
        val summary = data.getJSONObject("resumen")

        root.addView(Ui.title(this, "Seguimiento de ruta"))
        val header = Ui.vertical(this, 10)
        header.addView(Ui.subtitle(this, route.optString("nombre")))
        header.addView(Ui.text(this, "${route.optString("repartidor_nombre")} · ${route.optString("fecha")}"))
        // The underscores in estado become spaces, so "en_camino" shows as "en camino"; the ok
        // flag is true only for exactly "finalizada".
        header.addView(
            Ui.status(
                this,
                route.optString("estado").replace('_', ' '),
                route.optString("estado") == "finalizada"
            )
        )
        // Both ratios use "paradas" as the denominator: 3 finished stops, 2 QR checks and 5 stops
        // give "Paradas: 3/5 · QR: 2/5". optInt gives 0 for a missing key.
        header.addView(Ui.text(
            this,
            "Paradas: ${summary.optInt("paradas_finalizadas")}/${summary.optInt("paradas")} · QR: ${summary.optInt("qr_verificadas")}/${summary.optInt("paradas")}"
        ))
        root.addView(Ui.highlightedCard(this, header))

        // optDouble(key, fallback) returns the fallback when the key is absent or not numeric, so
        // "ventas_brutas" is used only without "venta_bruta"; without both, the inner optDouble
        // gives NaN. The same newer-then-older lookup repeats below.
        val grossSales = summary.optDouble(
            "venta_bruta",
            summary.optDouble("ventas_brutas")
        )
        val returned = summary.optDouble(
            "valor_producto_retirado",
            summary.optDouble("devoluciones")
        )
        val replaced = summary.optDouble("valor_producto_reemplazado")
        val unreplaced = summary.optDouble("deduccion_no_reemplazado")
        val boxChangeDiscount = summary.optDouble("descuento_cambio_desde_caja")
        // The amount to collect falls back to "venta_neta" when "importe_a_cobrar" is absent.
        val paymentDue = summary.optDouble(
            "importe_a_cobrar",
            summary.optDouble("venta_neta")
        )
        val cash = summary.optDouble(
            "efectivo_recibido",
            summary.optDouble("efectivo")
        )
        val transfer = summary.optDouble(
            "transferencia_recibida",
            summary.optDouble("transferencia")
        )
        val credit = summary.optDouble(
            "credito_generado",
            summary.optDouble("credito")
        )

        root.addView(Ui.sectionLabel(this, "Conciliación comercial y de dinero"))
        root.addView(Ui.metricPair(this, "Venta nueva", money(grossSales), "Importe a cobrar", money(paymentDue)))
        root.addView(Ui.metricPair(this, "Producto retirado", money(returned), "Reemplazado", money(replaced)))
        root.addView(Ui.metricPair(this, "Deducción no reemplazado", money(unreplaced), "Ajuste desde caja vendida", money(boxChangeDiscount)))
        // Only cash and transfer are summed; credit is shown on its own. For example, 100 cash and
        // 50 transfer give 150.
        root.addView(Ui.metric(this, "Total recibido", money(cash + transfer)))
        root.addView(Ui.metricPair(this, "Efectivo", money(cash), "Transferencias", money(transfer)))
        root.addView(Ui.metric(this, "Créditos", money(credit)))

        // The four product lists are shown in this order, each read from the data array named by
        // its key.
        addProductSection(
            data,
            "productos_vendidos",
            "Productos vendidos",
            "Vendido"
        )

        addProductSection(
            data,
            "productos_retirados",
            "Producto retirado del cliente",
            "Retirado"
        )

        addProductSection(
            data,
            "productos_reemplazados",
            "Producto entregado como reemplazo",
            "Reemplazado"
        )

        addProductSection(
            data,
            "productos_sin_reemplazar",
            "Producto sin reemplazar",
            "Sin reemplazar"
        )

        root.addView(Ui.sectionLabel(this, "Incidencias de la ruta"))

        val incidents = data.array("incidencias")

        // The placeholder is the only output for an empty list, since the forEach below then adds
        // nothing.
        if (incidents.isEmpty()) {
            root.addView(Ui.empty(this, "No hay incidencias registradas."))
        }

        incidents.forEach { incident ->
            val box = Ui.vertical(this, 8)

            box.addView(Ui.subtitle(
                this,
                incident.optString("cliente_nombre", "Cliente")
            ))

            box.addView(Ui.status(
                this,
                "Intento ${incident.optInt("intento")} · ${incident.optString("motivo_etiqueta")}",
                false
            ))

            box.addView(Ui.text(
                this,
                incident.optString("observaciones")
            ))

            box.addView(Ui.muted(
                this,
                "Acción: ${incident.optString("accion").replace('_', ' ')} · ${incident.optString("created_at")}"
            ))

            // optString returns "" for a missing key, so the photo button appears only when a
            // non-blank URL is present.
            incident.optString("foto_url")
                .takeIf { it.isNotBlank() }
                ?.let { photoUrl ->
                    box.addView(Ui.secondaryButton(this, "Ver fotografía") {
                        startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(photoUrl)
                        ))
                    })
                }

            // isNull is true for a missing key or a JSON null, so the map button needs both
            // coordinates. Latitude -34.6 and longitude -58.4 produce the query "-34.6,-58.4".
            if (
                !incident.isNull("latitud") &&
                !incident.isNull("longitud")
            ) {
                val mapUrl =
                    "https://www.google.com/maps?q=" +
                            "${incident.optDouble("latitud")}," +
                            incident.optDouble("longitud")

                box.addView(Ui.secondaryButton(this, "Ver ubicación GPS") {
                    startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(mapUrl)
                    ))
                })
            }

            root.addView(Ui.card(this, box))
        }

        root.addView(Ui.sectionLabel(this, "Seguimiento por visita"))
        val visits = data.array("visitas")
        // Visits and movements follow the same pattern as incidents: a placeholder when the list
        // is empty, otherwise one card per entry.
        if (visits.isEmpty()) root.addView(Ui.empty(this, "Todavía no hay visitas en la ruta."))
        visits.forEach { visit -> root.addView(visitCard(visit)) }

        root.addView(Ui.sectionLabel(this, "Historial de operaciones"))
        val movements = data.array("movimientos")
        if (movements.isEmpty()) root.addView(Ui.empty(this, "No hay operaciones registradas."))
        movements.forEach { movement -> root.addView(movementCard(movement)) }

        // "Actualizar" fetches and rebuilds the whole screen, and "Volver" closes this activity.
        root.addView(Ui.secondaryButton(this, "Actualizar") { load() })
        root.addView(Ui.secondaryButton(this, "Volver") { finish() })
    }

    /**
     * Adds a titled section for the product array under key. It shows "Sin registros." when the
     * array is empty, otherwise one card per product with its name, the label before its formatted
     * "cantidad" and its subtotal as an amount.
     */
    private fun addProductSection(
        data: JSONObject,
        key: String,
        title: String,
        label: String
    ) {
        root.addView(Ui.sectionLabel(this, title))

        val products = data.array(key)

        if (products.isEmpty()) {
            root.addView(Ui.empty(this, "Sin registros."))
        }

        products.forEach { product ->
            val box = Ui.vertical(this, 8)

            box.addView(Ui.subtitle(
                this,
                product.optString("producto_nombre")
            ))

            box.addView(Ui.text(
                this,
                "$label: ${ProductQuantityFormatter.format(product, product.optInt("cantidad"))}"
            ))

            box.addView(Ui.amount(
                this,
                money(product.optDouble("subtotal"))
            ))

            root.addView(Ui.card(this, box))
        }
    }

    private fun visitCard(visit: JSONObject): View {
        val box = Ui.vertical(this, 9)
        // Uses the nested "visita" object when present, otherwise the visit itself. Each amount
        // below reads the snapshot's key first and falls back to the visit's older key.
        val snapshot = visit.optJSONObject("visita") ?: visit
        box.addView(Ui.subtitle(this, "${visit.optInt("orden")}. ${visit.optString("cliente_nombre")}"))
        box.addView(Ui.text(this, "Estado: ${visit.optString("estado").replace('_', ' ')}"))
        box.addView(Ui.status(
            this,
            if (visit.optBoolean("qr_verificado")) "QR comprobado" else "QR no comprobado",
            visit.optBoolean("qr_verificado")
        ))
        // Incident details appear only when "incidencia_intentos" is above 0; a missing count
        // reads as 0 and hides them.
        if (visit.optInt("incidencia_intentos") > 0) {
            box.addView(Ui.status(
                this,
                "Incidencia: ${visit.optString("incidencia_ultimo_motivo").replace('_', ' ')}",
                ok = false
            ))
            if (visit.optString("incidencia_ultima_observacion").isNotBlank()) {
                box.addView(Ui.muted(this, visit.optString("incidencia_ultima_observacion")))
            }
        }
        box.addView(Ui.text(this, "Venta nueva: ${money(snapshot.optDouble("subtotal_venta_bruta", visit.optDouble("venta_bruta")))}"))
        box.addView(Ui.text(this, "Retirado: ${money(snapshot.optDouble("valor_producto_retirado", visit.optDouble("producto_retirado")))} · Reemplazado: ${money(snapshot.optDouble("valor_producto_reemplazado", visit.optDouble("producto_reemplazado")))}"))
        box.addView(Ui.text(this, "Deducción no reemplazado: ${money(snapshot.optDouble("importe_deduccion_no_reemplazado", visit.optDouble("deduccion_no_reemplazado")))}"))
        val boxChangeDiscount = snapshot.optDouble("importe_descuento_cambio_desde_caja", visit.optDouble("descuento_cambio_desde_caja"))

        // The discount line is hidden when the value is zero or below, and also when it is NaN
        // because both keys are missing, since NaN > 0 is false.
        if (boxChangeDiscount > 0) {
            box.addView(Ui.text(this, "Unidades de caja aplicadas al cambio: ${money(boxChangeDiscount)}"))
        }
        box.addView(Ui.amount(this, "A cobrar: ${money(snapshot.optDouble("importe_a_cobrar", visit.optDouble("importe_a_cobrar")))}"))
        box.addView(Ui.muted(
            this,
            "Efectivo ${money(snapshot.optDouble("efectivo_recibido", visit.optDouble("efectivo")))} · Transferencia ${money(snapshot.optDouble("transferencia_recibida", visit.optDouble("transferencia")))} · Crédito ${money(snapshot.optDouble("credito_generado", visit.optDouble("credito")))}"
        ))

        // The items come from the snapshot, so a nested "visita" supplies its own items list.
        snapshot.array("items").forEach { item ->
            val soldBoxes = item.optInt("cantidad_venta_cajas")
            val soldUnits = item.optInt("cantidad_venta_unidades_sueltas")

            // Box and loose-unit counts take precedence: 2 boxes and 0 loose units use
            // formatBoxesAndLoose(2, 0). Only when both are 0 or missing does it format
            // "cantidad_venta_nueva" instead.
            val soldText = if (soldBoxes > 0 || soldUnits > 0) {
                ProductQuantityFormatter.formatBoxesAndLoose(soldBoxes, soldUnits)
            } else {
                ProductQuantityFormatter.format(item, item.optInt("cantidad_venta_nueva"))
            }

            box.addView(Ui.text(this, "${item.optString("producto_nombre")}: retiró ${ProductQuantityFormatter.format(item, item.optInt("cantidad_retirada_cliente"))}, reemplazó ${ProductQuantityFormatter.format(item, item.optInt("cantidad_reemplazada"))}, sin reemplazar ${ProductQuantityFormatter.format(item, item.optInt("cantidad_sin_reemplazar"))}, vendió $soldText"))
        }
        return Ui.card(this, box)
    }

    private fun movementCard(movement: JSONObject): View {
        val box = Ui.vertical(this, 9)
        box.addView(Ui.subtitle(this, "Visita · ${movement.optString("cliente_nombre")}"))
        box.addView(Ui.muted(this, movement.optString("creado_en")))
        movement.array("items").forEach { item ->
            box.addView(Ui.text(
                this,
                "${item.optString("producto_nombre")}: retirado ${ProductQuantityFormatter.format(item, item.optInt("cantidad_retirada_cliente"))}, reemplazado ${ProductQuantityFormatter.format(item, item.optInt("cantidad_reemplazada"))}, vendido ${ProductQuantityFormatter.format(item, item.optInt("cantidad_venta_nueva"))}"
            ))
        }
        // "total_recibido" is preferred; "total" is used only when it is absent, and NaN results
        // when both are missing.
        box.addView(Ui.amount(this, "Cobrado: ${money(movement.optDouble("total_recibido", movement.optDouble("total")))}"))
        return Ui.card(this, box)
    }
}
