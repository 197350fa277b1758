/*
 * Shows the driver's truck inventory as searchable, filterable cards and can send it to a thermal
 * printer. Each resume runs loadDriverData, whose callback keeps a copy of the data for printing
 * and the "inventario" array for display, then rebuilds the whole screen. render builds the title,
 * print button, search field, filter row and list container once per load. Typing and filter taps
 * only rebuild the filter row and the list. statusOf classifies every item as out, low or ok, and
 * that one rule drives both the filter counts and the card badges.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText

import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONObject

class DriverInventoryActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * Items from the last load, replaced whole on each load; empty until the first callback, so
     * the filters show zero counts before then.
     */
    private var inventory: List<JSONObject> = emptyList()
    /**
     * Separate parsed copy of the loaded data used only for printing; while it is null the print
     * button does nothing.
     */
    private var lastData: JSONObject? = null
    /**
     * One of "all", "low" or "out"; render does not reset it, so the chosen filter survives
     * reloads.
     */
    private var currentFilter = "all"
    private lateinit var search: TextInputEditText
    /**
     * Null until the first render, and renderList returns early while it is null.
     */
    private var listContainer: LinearLayout? = null
    private lateinit var filterRow: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "inventario")))
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the counts after returning from printer settings or
        // any other screen.
        load()
    }

    private fun load() {
        loadDriverData { data, _ ->
            lastData = JSONObject(data.toString())
            inventory = data.array("inventario")
            render()
        }
    }

    private fun render() {
        // Everything is rebuilt, including a new search field, so any typed query is cleared on
        // each reload.
        root.removeAllViews()

        root.addView(Ui.heroTitle(this, "Inventario en Camión"))
        root.addView(Ui.muted(this, "Consulta rápidamente lo cargado, vendido y disponible."))

        root.addView(
            Ui.secondaryButton(this, "Imprimir inventario 50 mm") {
                printInventory()
            }
        )

        val searchField = Ui.field(this, "Buscar producto…")
        search = searchField.second
        root.addView(searchField.first)
        // Re-filters the list on every keystroke.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderList()
            override fun afterTextChanged(s: Editable?) {}
        })

        filterRow = Ui.horizontal(this, 7)
        root.addView(filterRow)
        // renderFilters needs filterRow assigned first, and renderList needs listContainer and
        // search, so these steps keep this order.
        renderFilters()

        listContainer = Ui.vertical(this)
        root.addView(listContainer)
        renderList()
    }

    private fun printInventory() {
        val data = lastData ?: return
        val printerPreferences = ThermalPrinterPreferences(this)
        // With no configured printer the user is sent to settings; onResume reloads the data on
        // return.
        if (!printerPreferences.configured) {
            Ui.toast(this, "Configura primero la impresora térmica.")
            startActivity(Intent(this, PrinterSettingsActivity::class.java))
            return
        }

        // Printing runs in a coroutine tied to the activity lifecycle; any exception's message is
        // shown, or the fallback text when it has none.
        lifecycleScope.launch {
            try {
                ThermalPrinterManager(this@DriverInventoryActivity)
                    .printInventory(
                        data,
                        session.userName
                    )
                Ui.toast(this@DriverInventoryActivity, "Inventario enviado a la impresora.")
            } catch (error: Exception) {
                Ui.toast(
                    this@DriverInventoryActivity,
                    error.message ?: "No fue posible imprimir el inventario."
                )
            }
        }
    }

    private fun renderFilters() {
        filterRow.removeAllViews()
        val totalCount = inventory.size
        // Counts cover the whole inventory and ignore the search text.
        val lowCount = inventory.count { statusOf(it) == "low" }
        val outCount = inventory.count { statusOf(it) == "out" }
        filterRow.addView(Ui.compactButton(this, "Todos  $totalCount", currentFilter == "all") {
            // Rebuilding the filter row marks the tapped button as selected.
            currentFilter = "all"; renderFilters(); renderList()
        })
        filterRow.addView(Ui.compactButton(this, "Poca carga  $lowCount", currentFilter == "low") {
            currentFilter = "low"; renderFilters(); renderList()
        })
        filterRow.addView(Ui.compactButton(this, "Agotado  $outCount", currentFilter == "out") {
            currentFilter = "out"; renderFilters(); renderList()
        })
    }

    private fun renderList() {
        val container = listContainer ?: return
        container.removeAllViews()
        // The query goes through the same normalize as the item fields, so "CAFÉ" matches "cafe".
        val query = normalize(search.text?.toString() ?: "")

        val filtered = inventory.filter { item ->
            val textMatch = query.isBlank() || listOf(
                item.optString("producto_nombre"),
                item.optString("codigo_barras"),
                item.optString("categoria")
            ).any { normalize(it).contains(query) }
            val status = statusOf(item)
            // An item is shown only when it matches both the text and the status filter.
            val filterMatch = currentFilter == "all" || currentFilter == status
            textMatch && filterMatch
        }

        if (filtered.isEmpty()) {
            container.addView(Ui.empty(this, "No hay productos que coincidan con la búsqueda."))
            return
        }

        filtered.forEach { container.addView(productCard(it)) }
    }

    private fun productCard(item: JSONObject): View {
        // Loaded stock counts the initial load plus any reloads, matching statusOf.
        val loaded = item.optInt("cantidad_cargada") + item.optInt("cantidad_recargada")
        val sold = item.optInt("cantidad_vendida")
        val available = item.optInt("cantidad_restante")
        val status = statusOf(item)
        val packaging = ProductQuantityFormatter.packaging(item)
        val row = Ui.horizontal(this, 12)

        row.addView(TextView(this).apply {
            // Uses the first letter of the name as an avatar, with "P" when the key is missing; a
            // blank name gives an empty avatar.
            text = item.optString("producto_nombre", "P").trim().take(1).uppercase(Locale.getDefault())
            textSize = 24f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#2E68EE"))
            background = GradientDrawable().apply {
                cornerRadius = Ui.dp(this@DriverInventoryActivity, 12).toFloat()
                setColor(Color.parseColor("#EAF1FF"))
            }
        }, LinearLayout.LayoutParams(Ui.dp(this, 70), Ui.dp(this, 70)))

        val texts = Ui.vertical(this, 0)
        val header = Ui.horizontal(this, 7)
        header.addView(Ui.subtitle(this, item.optString("producto_nombre")).apply {
            setPadding(0, 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(
            when (status) {
                "out" -> Ui.badge(this, "AGOTADO", "#FF4D4F", "#FFE1E1")
                "low" -> Ui.badge(this, "POCA CARGA", "#F59E0B", "#FFF2CC")
                else -> Ui.badge(this, "DISPONIBLE", "#12BE7A", "#D9F8EA")
            }
        )
        texts.addView(header)
        // The box size line and the total pieces line appear only for products sold in boxes.
        if (packaging.enabled) {
            texts.addView(Ui.muted(this, "Caja de ${packaging.unitsPerBox} piezas"))
        }
        texts.addView(Ui.amount(this, ProductQuantityFormatter.format(item, available)).apply { textSize = 20f })
        if (packaging.enabled) {
            texts.addView(Ui.muted(this, ProductQuantityFormatter.totalPiecesLabel(available)))
        }
        // The incomplete box warning appears only when the formatter returns a message.
        ProductQuantityFormatter.incompleteLabel(item, available)?.let { message ->
            texts.addView(Ui.warningStatus(this, message))
        }
        texts.addView(
            Ui.muted(
                this,
                "Cargado: ${ProductQuantityFormatter.format(item, loaded)} · Vendido: ${ProductQuantityFormatter.format(item, sold)}"
            )
        )
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        return Ui.card(this, row)
    }

    // "low" once the remaining stock is at most 20% of what was loaded, never below 3 pieces.
    private fun statusOf(item: JSONObject): String {
        val available = item.optInt("cantidad_restante")
        val loaded = item.optInt("cantidad_cargada") + item.optInt("cantidad_recargada")
        return when {
            available <= 0 -> "out"
            // With 50 loaded the threshold is 10, so 10 left is low and 11 is ok; with 10 loaded,
            // 20% is 2 and the floor of 3 applies, so 3 left is still low.
            available <= maxOf(3, (loaded * 0.20).toInt()) -> "low"
            else -> "ok"
        }
    }

    // Lowercases and strips diacritics so searches ignore accents.
    private fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
}
