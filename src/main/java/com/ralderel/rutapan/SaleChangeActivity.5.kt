package com.ralderel.rutapan

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SaleChangeActivity : BaseActivity() {
    private enum class VisitStep(val number: Int, val title: String, val help: String) {
        CHANGES(1, "Cambios y Retiros", "Selecciona un producto y captura únicamente lo que vas a retirar o reponer."),
        SALE(2, "Venta", "Busca el producto que el cliente compra y captura cajas o piezas."),
        PAYMENT(3, "Cobro y Pago", "Confirma el total y elige la forma de pago del cliente.")
    }

    private val entries = mutableListOf<ProductEntry>()
    private lateinit var scrollView: ScrollView
    private lateinit var changesPanel: LinearLayout
    private lateinit var salePanel: LinearLayout
    private lateinit var paymentPanel: LinearLayout
    private lateinit var stepIndicator: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepHelp: TextView
    private var currentStep = VisitStep.CHANGES

    private lateinit var cash: EditText
    private lateinit var transfer: EditText
    private lateinit var credit: EditText
    private lateinit var appliedCredit: EditText
    private lateinit var transferReference: EditText
    private lateinit var notes: EditText
    private lateinit var paymentSummary: TextView
    private lateinit var paymentDetail: TextView
    private lateinit var paymentMethodStatus: TextView
    private lateinit var paymentAdvanced: LinearLayout
    private var paymentAdvancedVisible = false
    private var paymentPrepared = false
    private var availableClientCredit = 0.0
    private var creditAllowed = false
    private var salesAddToClientInventory = true

    private fun buildPaymentPanel(): LinearLayout {
        return Ui.vertical(this, 0).apply {
            paymentSummary = Ui.amount(this@SaleChangeActivity, "").apply { textSize = 31f }
            paymentDetail = Ui.muted(this@SaleChangeActivity, "")
            addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 8).apply {
                addView(Ui.muted(this@SaleChangeActivity, "TOTAL A COBRAR"))
                addView(paymentSummary)
                addView(paymentDetail)
            }))
            addView(Ui.formLabel(this@SaleChangeActivity, "Método de pago"))
            paymentMethodStatus = Ui.status(this@SaleChangeActivity, "Efectivo", true)
            addView(Ui.horizontal(this@SaleChangeActivity, 7).apply {
                addView(Ui.compactButton(this@SaleChangeActivity, "Efectivo", false) { fillAllCash() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(Ui.compactButton(this@SaleChangeActivity, "Transferencia", false) { fillAllTransfer() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // creditAllowed and availableClientCredit are read only while the panel is built.
                // Changing them afterwards adds or removes none of these controls.
                if (creditAllowed) addView(Ui.compactButton(this@SaleChangeActivity, "Crédito", false) { fillAllCredit() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
            addView(paymentMethodStatus)
            // The 0.001 threshold hides the balance card when only a rounding residue of credit
            // remains.
            if (availableClientCredit > 0.001) {
                addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 3).apply {
                    addView(Ui.muted(this@SaleChangeActivity, "Saldo a favor disponible: ${money(availableClientCredit)}"))
                    addView(labeledField("Aplicar saldo a favor", appliedCredit))
                }))
            }
            addView(transferReference)
            addView(Ui.formLabel(this@SaleChangeActivity, "Notas de la visita"))
            addView(notes)
            // Manual split of the payment, hidden until the user asks for it
            paymentAdvanced = Ui.vertical(this@SaleChangeActivity, 0).apply {
                visibility = View.GONE
                addView(Ui.card(this@SaleChangeActivity, Ui.vertical(this@SaleChangeActivity, 5).apply {
                    addView(Ui.subtitle(this@SaleChangeActivity, "Pago combinado / ajuste manual"))
                    addView(labeledField("Efectivo", cash))
                    addView(labeledField("Transferencia", transfer))
                    if (creditAllowed) {
                        addView(labeledField("Crédito", credit))
                        addView(Ui.secondaryButton(this@SaleChangeActivity, "Pasar pendiente a crédito") { fillPendingCredit() })
                    }
                }))
            }
            addView(paymentAdvanced)
            addView(Ui.secondaryButton(this@SaleChangeActivity, "Pago combinado / ajustar montos") {
                // Each press flips the section between shown and hidden, starting from hidden.
                paymentAdvancedVisible = !paymentAdvancedVisible
                paymentAdvanced.visibility = if (paymentAdvancedVisible) View.VISIBLE else View.GONE
            })
            addView(Ui.button(this@SaleChangeActivity, "Finalizar Visita") { confirmAndSave() })
            addView(Ui.secondaryButton(this@SaleChangeActivity, "Regresar a venta") { showStep(VisitStep.SALE) })
        }
    }

    private fun showStep(step: VisitStep) {
        currentStep = step
        // The step total is fixed at 3, matching the three VisitStep values.
        stepIndicator.text = "PASO ${currentStep.number} DE 3"
        stepTitle.text = currentStep.title
        stepHelp.text = currentStep.help
        changesPanel.visibility = if (currentStep == VisitStep.CHANGES) View.VISIBLE else View.GONE
        salePanel.visibility = if (currentStep == VisitStep.SALE) View.VISIBLE else View.GONE
        paymentPanel.visibility = if (currentStep == VisitStep.PAYMENT) View.VISIBLE else View.GONE
        // Default the payment to cash the first time the payment step is shown
        if (currentStep == VisitStep.PAYMENT && !paymentPrepared) {
            // The flag is set once, so going back to the sale step and returning keeps the amounts
            // the user typed instead of resetting them to cash.
            paymentPrepared = true
            fillAllCash()
        }
        refreshAll()
        // The scroll is posted so it runs after the visibility changes above have been laid out.
        scrollView.post { scrollView.smoothScrollTo(0, 0) }
    }

    /**
     * Blank or non-numeric text reads as 0, and so does a decimal such as "1.5", because
     * toIntOrNull rejects it.
     */
    private fun intOf(field: EditText): Int = field.text?.toString()?.toIntOrNull() ?: 0
    private fun doubleOf(field: EditText): Double = field.text?.toString()?.toDoubleOrNull() ?: 0.0

    private fun boxModeCode(entry: ProductEntry): String = when (entry.boxMode.selectedItemPosition) {
        1 -> "caja_vendida_cubre_cambio"
        2 -> "abrir_caja_reponer"
        else -> if (intOf(entry.retired) > intOf(entry.replaced)) "deducir_cuenta" else "ninguno"
    }

    private fun inputLines(): List<VisitLineInput> {
        return entries.map {
            VisitLineInput(
                productId = it.id,
                clientBefore = intOf(it.clientBefore),
                retired = intOf(it.retired),
                replaced = intOf(it.replaced),
                saleUnits = intOf(it.newSale),
                unitPrice = it.price,
                truckBalance = it.truckBefore,
                allowsBoxSale = it.allowsBoxSale,
                unitsPerBox = it.unitsPerBox,
                boxPrice = it.boxPrice,
                soldBoxes = intOf(it.soldBoxes),
                soldLooseUnits = intOf(it.newSale),
                boxMode = boxModeCode(it),
                replacedFromSoldBoxes = intOf(it.replacedFromSoldBox),
                promotions = it.promotions
            )
        }.filter {
            // Keep lines with captured quantities or a client count that differs from the recorded one
            val entry = entries.firstOrNull { item -> item.id == it.productId }
            // Lines with every count at zero are dropped, unless the client count was edited away
            // from the recorded value. A count lowered from 4 to 0 is still sent, so the change to
            // zero is kept.
            it.clientBefore > 0 || it.retired > 0 || it.replaced > 0 || it.soldBoxes > 0 || it.soldLooseUnits > 0 ||
                (entry != null && it.clientBefore != entry.recordedClientBefore)
        }
    }

    /**
     * With validatePayment false, the same figures can be computed for display without the payment
     * checks applied.
     */
    private fun calculate(validatePayment: Boolean): VisitTotals {
        return VisitCalculator.calculate(
            lines = inputLines(),
            availableClientCredit = availableClientCredit,
            requestedClientCredit = doubleOf(appliedCredit),
            cash = doubleOf(cash),
            transfer = doubleOf(transfer),
            autoCredit = doubleOf(credit),
            creditEnabled = creditAllowed,
            salesAddToClientInventory = salesAddToClientInventory,
            validatePayment = validatePayment
        )
    }

    private fun priceLabel(entry: ProductEntry): String {
        val base = if (entry.allowsBoxSale) {
            "Precio por pieza: ${money(entry.price)} · Precio por caja: ${money(entry.boxPrice)} · ${entry.unitsPerBox} piezas por caja"
        } else {
            "Precio por pieza: ${money(entry.price)}"
        }
        val flags = buildList {
            if (entry.routeSpecialPrice) add("precio de ruta")
            if (entry.promotions.isNotEmpty()) add("promoción disponible")
        }
        // For example, "Precio por pieza: …" followed by " · precio de ruta · promoción
        // disponible" when both flags apply. With no flags, only the base text is returned.
        return if (flags.isEmpty()) base else base + " · " + flags.joinToString(" · ")
    }

}
