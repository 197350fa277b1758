/*
 * Builds an admin form that creates a one-day route assignment, either from scratch or prefilled
 * from a finished or cancelled route in recent history. On create it posts "bootstrap" and keeps
 * the returned data object, and render() builds the whole form from it: origin and driver
 * spinners, name, date and notes fields, and one checkbox per client. Picking an origin calls
 * applyOrigin to prefill the form. The create button checks the date, driver conflicts, origin and
 * client choice against the loaded data, then posts admin_programar_ruta and closes the screen.
 */
package com.ralderel.rutapan

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class ProgramRouteActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * Holds an empty object until the bootstrap response replaces it, so render() must only run
     * after that assignment.
     */
    private var data = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.admin(this, "programar")))
        // render() is called inside the same block, after data is set, so the form is built from
        // the loaded lists.
        runApi { data = api.post("bootstrap").getJSONObject("data"); render() }
    }

    private fun render() {
        // Clearing first means a repeated render() rebuilds the form instead of stacking a second
        // copy under the first.
        root.removeAllViews(); root.addView(Ui.title(this, "Programar ruta"))
        root.addView(Ui.muted(this, "Las rutas permanentes de lunes a domingo se administran en la plataforma web. Android crea asignaciones diarias manuales o reutiliza rutas ya finalizadas/canceladas."))

        val history = data.array("historial_reciente").filter {
            RoutePolicy.isReusableHistorySource(it.optString("estado"))
        }
        val drivers = data.array("repartidores")
        val clients = data.array("clientes")
        // These four lists run in parallel and are indexed by the origin spinner position. Index 0
        // is always the manual origin, with type "manual", id 0 and a null row; each history entry
        // adds one element to every list.
        val sourceLabels = mutableListOf("Ruta manual")
        val sourceTypes = mutableListOf("manual")
        val sourceIds = mutableListOf(0)
        val sourceRows = mutableListOf<JSONObject?>(null)
        history.forEach {
            sourceLabels += "Historial ${it.optString("fecha")}: ${it.optString("nombre")}"
            sourceTypes += "historial"
            sourceIds += it.getInt("id")
            sourceRows += it
        }
        val origin = Spinner(this).apply { adapter = ArrayAdapter(this@ProgramRouteActivity, android.R.layout.simple_spinner_dropdown_item, sourceLabels) }
        root.addView(Ui.subtitle(this, "Origen de la ruta")); root.addView(origin)
        val driverSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@ProgramRouteActivity, android.R.layout.simple_spinner_dropdown_item, drivers.map { it.optString("nombre") }) }
        root.addView(Ui.subtitle(this, "Repartidor")); root.addView(driverSpinner)
        val (nameLayout, name) = Ui.field(this, "Nombre de la ruta"); name.setText("Ruta del día"); root.addView(nameLayout)
        val (dateLayout, date) = Ui.field(this, "Fecha"); date.setText(LocalDate.now().toString())
        // With focus off, tapping the field opens the date picker instead of the keyboard, so the
        // text only ever holds ISO dates.
        date.isFocusable = false
        date.setOnClickListener {
            val selected = LocalDate.parse(date.text.toString())
            DatePickerDialog(this, { _, year, month, day ->
                date.setText("%04d-%02d-%02d".format(year, month + 1, day))
            }, selected.year, selected.monthValue - 1, selected.dayOfMonth).show()
        }
        root.addView(dateLayout)
        val (notesLayout, notes) = Ui.field(this, "Notas"); root.addView(notesLayout)
        root.addView(Ui.subtitle(this, "Clientes de la nueva ruta"))
        // The map is keyed by client id, and its linked order keeps the submitted id list in the
        // same order as the client list.
        val checks = linkedMapOf<Int, CheckBox>()
        clients.forEach {
            val check = CheckBox(this).apply { text = "${it.optString("nombre")} · ${it.optString("direccion")}" }
            checks[it.getInt("id")] = check; root.addView(check)
        }
        origin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                applyOrigin(checks, sourceRows, name, drivers, driverSpinner, position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        root.addView(Ui.button(this, "Crear asignación") {
            if (drivers.isEmpty()) {
                Ui.toast(this, "No hay repartidores activos.")
                return@button
            }
            val sourceIndex = origin.selectedItemPosition
            val selectedDate = runCatching { LocalDate.parse(date.text.toString()) }.getOrNull()
            if (selectedDate == null) {
                Ui.toast(this, "La fecha no es válida.")
                return@button
            }
            if (selectedDate.isBefore(LocalDate.now())) {
                Ui.toast(this, "No puedes programar una ruta pendiente en una fecha pasada.")
                return@button
            }
            // Both spinners index the same drivers list, so the selected position maps straight to
            // a driver row.
            val selectedDriverId = drivers[driverSpinner.selectedItemPosition].getInt("id")
            // This only checks routes in the bootstrap snapshot. It compares the ISO date string
            // and blocks the driver when that day already has a route that is pendiente,
            // en_proceso or cierre_pendiente.
            val localConflict = data.array("rutas").any {
                it.optInt("repartidor_id") == selectedDriverId &&
                    it.optString("fecha") == selectedDate.toString() &&
                    it.optString("estado") in listOf("pendiente", "en_proceso", "cierre_pendiente")
            }
            if (localConflict) {
                Ui.toast(this, "Ese repartidor ya tiene una ruta operativa para la fecha seleccionada.")
                return@button
            }
            val sourceRow = sourceRows.getOrNull(sourceIndex)
            // The history list was already filtered for reusable states. This repeats the row and
            // state check at submit time before an origin is sent.
            if (sourceTypes[sourceIndex] == "historial") {
                if (sourceRow == null) {
                    Ui.toast(this, "Solo se puede reutilizar una ruta finalizada o cancelada.")
                    return@button
                }
                if (!RoutePolicy.isReusableHistorySource(sourceRow.optString("estado"))) {
                    Ui.toast(this, "Solo se puede reutilizar una ruta finalizada o cancelada.")
                    return@button
                }
            }
            val payload = JSONObject()
                .put("repartidor_id", selectedDriverId)
                .put("nombre", name.text.toString())
                .put("fecha", date.text.toString())
                .put("notas", notes.text.toString())
                .put("origen_tipo", sourceTypes[sourceIndex])
            // The manual origin has id 0, so origen_id is only sent for history sources.
            if (sourceIds[sourceIndex] > 0) payload.put("origen_id", sourceIds[sourceIndex])
            val ids = JSONArray(); checks.forEach { (id, check) -> if (check.isChecked) ids.put(id) }
            if (ids.length() == 0) {
                Ui.toast(this, "Selecciona al menos un cliente.")
                return@button
            }
            payload.put("clientes", ids)
            // The screen only closes after the request returns, and the toast shows the new route
            // id from the response.
            runApi { val response = api.post("admin_programar_ruta", payload); Ui.toast(this, "Ruta creada #${response.optInt("ruta_id")}"); finish() }
        })
    }

    // Prefills the route name, client checkboxes and driver from the selected history row.
    private fun applyOrigin(
        checks: Map<Int, CheckBox>,
        sourceRows: List<JSONObject?>,
        name: TextInputEditText,
        drivers: List<JSONObject>,
        driverSpinner: Spinner,
        position: Int
    ) {
        // Every checkbox is cleared first, so switching back to the manual origin (null row)
        // leaves no clients ticked. The name and driver from the previous choice stay as they
        // were.
        checks.values.forEach { it.isChecked = false }
        val row = sourceRows.getOrNull(position) ?: return
        name.setText(row.optString("nombre", "Ruta del día"))
        val selectedIds = row.optJSONArray("cliente_ids")
        if (selectedIds != null) {
            for (i in 0 until selectedIds.length()) {
                // History client ids that are missing from the current client list find no
                // checkbox and are skipped.
                checks[selectedIds.optInt(i)]?.isChecked = true
            }
        }
        // If the row has no driver id, or that driver is not in the list, indexOfFirst returns -1
        // and the spinner keeps its current choice.
        val preferredDriverId = row.optInt("repartidor_id", 0)
        val driverIndex = drivers.indexOfFirst { it.optInt("id") == preferredDriverId }
        if (driverIndex >= 0) driverSpinner.setSelection(driverIndex)
    }
}
