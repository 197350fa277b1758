/*
 * Shows a warehouse dashboard that posts "bootstrap" on every resume and rebuilds the screen from
 * the reply. It has three sections: routes in state "pendiente" lead to RouteLoadActivity, routes
 * in state "en_proceso" open a receive/close dialog, and entries in "cierres_pendientes" lead to
 * WarehouseCountActivity by corte_id. The dialog needs a non-blank note before posting
 * "admin_cerrar_ruta_con_pendientes". A successful close can open the count screen and then
 * reloads the dashboard. The title and navigation depend on whether session.role is "almacen".
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class AdminWarehouseActivity : BaseActivity() {
  private lateinit var root: LinearLayout
  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); root = Ui.vertical(this); setContentView(Ui.moduleScaffold(this, root, navigation())) }
  /**
   * The "almacen" role gets warehouse navigation and every other role gets admin navigation, both
   * with "bodega" selected.
   */
  private fun navigation() = if (session.role == "almacen") AppNavigation.warehouse(this, "bodega") else AppNavigation.admin(this, "bodega")
  /**
   * Loading here rather than in onCreate refreshes the lists after returning from the load, count
   * or printer screens started below.
   */
  override fun onResume() { super.onResume(); load() }
  private fun load() = runApi { render(api.post("bootstrap").getJSONObject("data")) }
  private fun render(data: JSONObject) {
    // All views are removed first, so each load replaces the previous cards instead of appending
    // duplicates.
    root.removeAllViews(); root.addView(Ui.title(this, if(session.role=="almacen") "Almacén" else "Entrega y conteo en bodega")); root.addView(Ui.muted(this,"Carga camionetas, revisa lo que ya fue cargado y recibe las rutas al regreso."))
    val rutas=data.array("rutas")
    root.addView(Ui.sectionLabel(this,"Camionetas por cargar"))
    val pending=rutas.filter{it.optString("estado")=="pendiente"}
    if(pending.isEmpty()) root.addView(Ui.empty(this,"No hay rutas pendientes de carga."))
    pending.forEach{ route -> root.addView(Ui.card(this, Ui.vertical(this,8).apply{
      addView(Ui.subtitle(this@AdminWarehouseActivity,route.optString("nombre","Ruta #" + route.optInt("id")))); addView(Ui.text(this@AdminWarehouseActivity,"Repartidor: " + route.optString("repartidor_nombre") + " · " + route.optString("fecha"))); addView(Ui.text(this@AdminWarehouseActivity,"Paradas: " + route.optInt("paradas")))
      addView(Ui.button(this@AdminWarehouseActivity,"Cargar / revisar camioneta"){startActivity(Intent(this@AdminWarehouseActivity,RouteLoadActivity::class.java).putExtra("ruta_id",route.optInt("id")))})
    }))}
    val active=rutas.filter{it.optString("estado")=="en_proceso"}
    root.addView(Ui.sectionLabel(this,"Rutas en calle / por recibir"))
    if(active.isEmpty()) root.addView(Ui.empty(this,"No hay rutas en proceso."))
    active.forEach{ route ->
      val pendingStops = route.optInt("paradas_pendientes", (route.optInt("paradas") - route.optInt("paradas_finalizadas")).coerceAtLeast(0))
      root.addView(Ui.highlightedCard(this, Ui.vertical(this,8).apply{
        addView(Ui.subtitle(this@AdminWarehouseActivity,route.optString("nombre","Ruta"))); addView(Ui.text(this@AdminWarehouseActivity,"Repartidor: " + route.optString("repartidor_nombre") + " · " + route.optString("fecha")))
        addView(Ui.text(this@AdminWarehouseActivity,"Finalizadas: " + route.optInt("paradas_finalizadas") + "/" + route.optInt("paradas") + " · Pendientes: " + pendingStops))
        if(route.optInt("incidencias")>0) addView(Ui.muted(this@AdminWarehouseActivity,"Incidencias registradas: " + route.optInt("incidencias")))
        // A positive pending count switches both this label and the dialog's title, hint and
        // checkbox to the forced-close variant.
        addView(Ui.dangerButton(this@AdminWarehouseActivity,if(pendingStops>0) "Recibir y forzar cierre" else "Recibir camioneta"){showForcedCloseDialog(route)})
      }))
    }
    val closures=data.array("cierres_pendientes")
    root.addView(Ui.sectionLabel(this,"Conteos pendientes de bodega"))
    if(closures.isEmpty()) root.addView(Ui.empty(this,"No hay rutas esperando conteo de bodega."))
    closures.forEach{closure -> root.addView(Ui.card(this,Ui.vertical(this,8).apply{
      // Expected cash prefers "efectivo_esperado" and falls back to "dinero_esperado". The
      // fallback call has no default, so org.json yields NaN when both keys are missing.
      addView(Ui.subtitle(this@AdminWarehouseActivity,closure.optString("ruta_nombre","Ruta"))); addView(Ui.text(this@AdminWarehouseActivity,"Repartidor: "+closure.optString("repartidor_nombre")+" · "+closure.optString("fecha"))); addView(Ui.amount(this@AdminWarehouseActivity,"Efectivo esperado: "+money(closure.optDouble("efectivo_esperado",closure.optDouble("dinero_esperado")))))
      addView(Ui.button(this@AdminWarehouseActivity,"Contar mercancía y cerrar"){startActivity(Intent(this@AdminWarehouseActivity,WarehouseCountActivity::class.java).putExtra("corte_id",closure.optInt("corte_id")))})
    })) }
    root.addView(Ui.secondaryButton(this,"Configurar impresora 50 mm"){startActivity(Intent(this,PrinterSettingsActivity::class.java))}); root.addView(Ui.secondaryButton(this,"Actualizar"){load()})
  }

  private fun showForcedCloseDialog(route: JSONObject) {
    // The same derivation as in render is repeated here from the route object, so both places must
    // stay in step.
    val pendingStops = route.optInt("paradas_pendientes", (route.optInt("paradas") - route.optInt("paradas_finalizadas")).coerceAtLeast(0))
    // Children: 0 summary, 1 notes field, 2 authorization checkbox, 3 hint text
    val content = Ui.vertical(this, 9).apply {
      addView(Ui.text(this@AdminWarehouseActivity, "Ruta: ${route.optString("nombre", "Ruta")}\nPendientes: $pendingStops · Incidencias: ${route.optInt("incidencias")}"))
      val notes = EditText(this@AdminWarehouseActivity).apply {
        hint = if (pendingStops > 0) "Motivo del cierre forzoso en almacén" else "Observación de recepción"
        minLines = 3
      }
      addView(notes)
      // With no pending stops the checkbox is hidden and never checked, so false is always sent in
      // that case.
      val exceptional = CheckBox(this@AdminWarehouseActivity).apply { text = "Autorizar cierre de paradas sin evidencia"; visibility=if(pendingStops>0) View.VISIBLE else View.GONE }
      addView(exceptional)
      addView(Ui.muted(this@AdminWarehouseActivity, "La ruta pasará a conteo físico. Después se capturará lo que regresa en camioneta y lo retirado/cambiado de tiendas."))
    }
    val dialog = AlertDialog.Builder(this)
      .setTitle(if(pendingStops>0) "Cierre forzoso desde almacén" else "Recibir camioneta")
      .setView(content)
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Continuar", null)
      .create()
    // The positive click handler is attached only once the dialog is shown, because the button
    // exists only then. Replacing the default handler keeps the dialog open when the note is
    // blank.
    dialog.setOnShowListener {
      val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      save.setOnClickListener {
        // Fields are read by child index, not by reference. Reordering or inserting children in
        // content breaks these casts.
        val reason = (content.getChildAt(1) as EditText).text?.toString()?.trim().orEmpty()
        if (reason.isBlank()) { Ui.toast(this, "Captura el motivo u observación de recepción."); return@setOnClickListener }
        val exceptional = (content.getChildAt(2) as CheckBox).isChecked
        // The dialog is dismissed before the request, so a failed call leaves no dialog open to
        // retry from.
        dialog.dismiss()
        closeRouteWithPending(route.optInt("id"), reason, exceptional)
      }
    }
    dialog.show()
  }

  private fun closeRouteWithPending(routeId: Int, reason: String, exceptional: Boolean) = runApi {
    // The route id, the trimmed note and the checkbox state are sent as "ruta_id", "motivo" and
    // "confirmar_sin_evidencia".
    val data = api.post("admin_cerrar_ruta_con_pendientes", JSONObject().put("ruta_id", routeId).put("motivo", reason).put("confirmar_sin_evidencia", exceptional)).getJSONObject("data")
    Ui.toast(this, "Ruta enviada a conteo de almacén.")
    val closureId = data.optInt("corte_id")
    // optInt gives 0 for a missing corte_id, in which case no count screen opens and only the
    // reload happens.
    if (closureId > 0) startActivity(Intent(this,WarehouseCountActivity::class.java).putExtra("corte_id",closureId))
    load()
  }
}
