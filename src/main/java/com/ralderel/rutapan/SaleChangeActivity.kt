package com.ralderel.rutapan

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class SaleChangeActivity : BaseActivity() {
    /**
     * Declaration order is the order of the visit: changes, then sale, then payment.
     */
    private enum class VisitStep(val number: Int, val title: String, val help: String) {
        CHANGES(1, "Cambios y Retiros", "Selecciona un producto y captura \u00fanicamente lo que vas a retirar o reponer."),
        SALE(2, "Venta", "Busca el producto que el cliente compra y captura cajas o piezas."),
        PAYMENT(3, "Cobro y Pago", "Confirma el total y elige la forma de pago del cliente.")
    }

    private lateinit var root: LinearLayout
    private lateinit var scrollView: ScrollView
    private val entries = mutableListOf<ProductEntry>()
    private var routeId = 0
    private var stopId = 0
    private var clientId = 0
    private var clientName = ""
    private var creditAllowed = false
    private var availableClientCredit = 0.0
    private lateinit var appliedCredit: EditText
    private lateinit var paymentSummary: TextView
    private lateinit var paymentPanel: LinearLayout
    private lateinit var transferReference: EditText
    private lateinit var paymentDetail: TextView
    private lateinit var notes: EditText
    private var localProspectUuid = ""
    private var prospectDraft: JSONObject? = null
    private var localProspectCommitted = false
    private var currentStep = VisitStep.CHANGES
    private var salesAddToClientInventory = true
    private lateinit var cash: EditText
    private lateinit var credit: EditText
    private lateinit var transfer: EditText
    private lateinit var changeMovementSummary: LinearLayout
    private lateinit var changeSearch: EditText
    private lateinit var changeSearchResults: LinearLayout
    private lateinit var changeSelectedContainer: LinearLayout
    private lateinit var changeUnitsPreview: TextView
    private lateinit var changeValuePreview: TextView
    private lateinit var changesPanel: LinearLayout
    private lateinit var paymentAdvanced: LinearLayout
    private var paymentAdvancedVisible = false
    private lateinit var paymentMethodStatus: TextView
    private var paymentPrepared = false
    private lateinit var saleEmpty: View
    private lateinit var saleMovementSummary: LinearLayout
    private lateinit var salePanel: LinearLayout
    private lateinit var salePreview: TextView
    private lateinit var saleSearch: EditText
    private lateinit var saleSearchResults: LinearLayout
    private lateinit var saleSelectedContainer: LinearLayout
    private var selectedChangeProductId: Int? = null
    private var selectedSaleProductId: Int? = null
    private lateinit var stepHelp: TextView
    private lateinit var stepIndicator: TextView
    private lateinit var stepTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras leave these ids at 0. That 0 is what gets sent to the server or used for
        // the offline lookup.
        routeId = intent.getIntExtra("ruta_id", 0)
        stopId = intent.getIntExtra("parada_id", 0)
        clientId = intent.getIntExtra("cliente_id", 0)
        clientName = intent.getStringExtra("cliente_nombre").orEmpty()
        localProspectUuid = intent.getStringExtra("local_prospect_uuid").orEmpty()
        // Malformed JSON leaves the draft null instead of failing the screen.
        prospectDraft = intent.getStringExtra("prospecto_json")?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }
        root = Ui.vertical(this)
        root.setBackgroundColor(Color.parseColor("#F7F9FC"))
        scrollView = Ui.scroll(this, root)
        scrollView.setBackgroundColor(Color.parseColor("#F7F9FC"))
        setContentView(scrollView)
        load()
    }

    private fun load() {
        // A locally stored preparation always wins, so a stop prepared earlier opens without a
        // network call. If that preparation is already marked as registered, the screen shows a
        // notice and stops, so the visit cannot be captured twice.
        val offline = getOfflineStore().getPreparation(stopId)
        if (offline != null) {
            if (offline.optBoolean("ya_registrada")) {
                root.removeAllViews()
                root.addView(Ui.title(this, "Visita ya registrada"))
                root.addView(Ui.text(this, "Esta visita ya quedó guardada en el teléfono y está sincronizada o pendiente de sincronizar."))
                root.addView(Ui.button(this, "Volver a la ruta") { finish() })
                return
            }
            loadPreparation(offline, true)
            return
        }
        runApi {
            val api = getApi()
            val body = JSONObject()
                .put("ruta_id", routeId)
                .put("parada_id", stopId)
                .put("cliente_id", clientId)
            val data = api.post("preparar_visita_v2", body).getJSONObject("data")
            // The server can also report the visit as already registered. In that case the receipt
            // is shown instead of the form.
            if (data.optBoolean("ya_registrada")) { showReceipt(data.getJSONObject("visita"), true); return@runApi }
            loadPreparation(data, false)
        }
    }

    private fun loadPreparation(data: JSONObject, offline: Boolean) {
        BusinessIdentity.absorb(data, getSession())
        // Keeps the name passed in the intent when the response has no name.
        clientName = data.optString("cliente_nombre", clientName)
        creditAllowed = data.optBoolean("credito_permitido")
        // If the key is missing, optDouble returns NaN, not 0.
        availableClientCredit = data.optDouble("saldo_favor_disponible")
        // Unlike the other flags, a missing key defaults to true here.
        salesAddToClientInventory = data.optBoolean("ventas_suman_inventario_cliente", true)
        render(data.array("productos"))
        // Index 1 places the notice right after the first view that render added. If render added
        // no views, addView throws IndexOutOfBoundsException.
        if (offline) root.addView(Ui.muted(this, "Datos cargados desde la ruta temporal. La visita puede guardarse sin internet."), 1)
    }

    private fun numberField(value: Int = 0) = Ui.decorateInput(this, EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value.toString())
        // Selecting the default lets the first keystroke replace it instead of appending to it.
        selectAll()
    })

    private fun moneyField() = Ui.decorateInput(this, EditText(this).apply {
        // The decimal flag allows a point but no sign, so negative amounts cannot be typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText("0.00")
        selectAll()
    })

    private fun labeledField(label: String, field: EditText, note: String = ""): LinearLayout {
        return Ui.vertical(this, gap = 0).apply {
            addView(Ui.formLabel(this@SaleChangeActivity, label))
            addView(field)
            // A blank note adds no view, so the field takes no extra space.
            if (note.isNotBlank()) addView(Ui.muted(this@SaleChangeActivity, note))
        }
    }

    private fun labeledQuantity(label: String, field: EditText, note: String = ""): LinearLayout {
        return Ui.vertical(this, gap = 0).apply {
            addView(Ui.formLabel(this@SaleChangeActivity, label))
            addView(Ui.quantityStepper(this@SaleChangeActivity, field))
            if (note.isNotBlank()) addView(Ui.muted(this@SaleChangeActivity, note))
        }
    }
}
