package com.ralderel.rutapan

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale

class SaleChangeActivity : BaseActivity() {
    private lateinit var changeValuePreview: TextView
    private lateinit var changeUnitsPreview: TextView
    private lateinit var salePreview: TextView
    private lateinit var saleEmpty: View
    private lateinit var paymentSummary: TextView

    private val entries: MutableList<ProductEntry> = mutableListOf()

    private var creditAllowed = false

    private lateinit var cash: EditText
    private lateinit var transfer: EditText
    private lateinit var credit: EditText
    private lateinit var paymentDetail: TextView
    private lateinit var transferReference: EditText
    private lateinit var paymentMethodStatus: TextView

    private fun refreshAll() {
        entries.forEach { entry ->
            val clientBefore = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            val physicalSaleUnits = intOf(entry.soldBoxes) * entry.unitsPerBox + intOf(entry.newSale)
            // Units taken from a sold box only count when the box mode says the sold box covers the change.
            val replacedFromSoldBox = if (boxModeCode(entry) == "caja_vendida_cubre_cambio") {
                intOf(entry.replacedFromSoldBox)
            } else {
                0
            }
            // Units taken from a sold box were already counted as replacement, so they are removed
            // from the sale. Example: 2 boxes × 12 + 3 loose = 27 physical units; with 4 taken
            // from a sold box, 23 are billed. The result is clamped at 0 and never goes negative.
            val saleUnits = (physicalSaleUnits - replacedFromSoldBox).coerceAtLeast(0)
            val missing = (retired - replaced).coerceAtLeast(0)
            // This is for display only and clamped at 0; the truck-stock rule itself is enforced
            // in validateSaleStep.
            val remainingTruck = (entry.truckBefore - replaced - saleUnits).coerceAtLeast(0)
            val gross = (intOf(entry.soldBoxes) * entry.boxPrice) + (intOf(entry.newSale) * entry.price)
            val boxReplacementValue = if (entry.unitsPerBox > 0) {
                // Each unit taken from a sold box is credited at the box's per-unit price.
                // Example: box price 120 with 12 units per box is 10 per unit, so 4 units credit
                // 40. The unitsPerBox > 0 guard avoids dividing by zero.
                replacedFromSoldBox * (entry.boxPrice / entry.unitsPerBox)
            } else 0.0
            // The promotion is worked out on the amount left after the box credit, never on raw
            // gross, and that base is clamped at 0.
            val promo = PromotionCalculator.apply(entry.promotions, saleUnits, (gross - boxReplacementValue).coerceAtLeast(0.0))
            val totalGross = (gross - promo.discountAmount - boxReplacementValue).coerceAtLeast(0.0)

            entry.reason.visibility = if (retired > 0) View.VISIBLE else View.GONE

            // An edited client count also counts as activity, even when nothing is retired or
            // replaced.
            val hasActivity = retired > 0 || replaced > 0 || clientBefore != entry.recordedClientBefore
            entry.changeStatus.visibility = if (hasActivity) View.VISIBLE else View.GONE
            // The over-withdrawal warning is checked first, so it replaces the movement summary
            // whenever it applies.
            entry.changeStatus.text = when {
                retired > clientBefore -> "Revisa: no puedes retirar más de lo que tiene el cliente."
                retired > 0 -> {
                    val packaging = ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox)
                    buildString {
                        append("Retiras ${ProductQuantityFormatter.format(retired, packaging)}")
                        append(" · repones ${ProductQuantityFormatter.format(replaced, packaging)}")
                        if (missing > 0) {
                            append(" · quedan ${ProductQuantityFormatter.format(missing, packaging)} sin reponer")
                        }
                        if (replacedFromSoldBox > 0) {
                            append(" · ${ProductQuantityFormatter.format(replacedFromSoldBox, packaging)} salen de caja vendida")
                        }
                    }
                }
                clientBefore != entry.recordedClientBefore ->
                    "Conteo actualizado a ${ProductQuantityFormatter.format(clientBefore, ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox))}."
                else -> ""
            }

            entry.saleStatus.visibility = if (physicalSaleUnits > 0) View.VISIBLE else View.GONE
            entry.saleStatus.text = buildString {
                append("Venta: ${money(totalGross)} · quedan ${ProductQuantityFormatter.format(remainingTruck, ProductPackaging(entry.allowsBoxSale, entry.unitsPerBox))}")
                // The 0.001 threshold treats floating-point residue as no discount.
                if (promo.discountAmount > 0.001) {
                    append("\nPromoción: ahorra ${money(promo.discountAmount)}")
                }
            }
        }
        // refreshAll can run before these views are assigned. The isInitialized checks skip their
        // rendering rather than throwing.
        if (::saleEmpty.isInitialized) {
            // A product counts as visible for sale if it has available stock or any typed sale, so
            // the empty notice only shows when none qualify.
            val visibleSaleProducts = entries.count { saleAvailable(it) > 0 || intOf(it.newSale) > 0 || intOf(it.soldBoxes) > 0 }
            saleEmpty.visibility = if (visibleSaleProducts == 0) View.VISIBLE else View.GONE
        }
        if (::changeUnitsPreview.isInitialized) {
            changeUnitsPreview.text = "${entries.sumOf { intOf(it.retired) }} unids"
            changeValuePreview.text = money(entries.sumOf { intOf(it.retired) * it.price })
        }

        renderChangeMovementSummary()
        renderSaleMovementSummary()

        if (::salePreview.isInitialized && ::paymentSummary.isInitialized) {
            // calculate may throw on inconsistent input. Its message is shown in the payment
            // detail instead of crashing the refresh.
            try {
                val totals = calculate(false)
                salePreview.text = buildString {
                    append(money(totals.grossSale))
                    if (totals.promotionDiscount > 0.001) {
                        append("  ·  ahorras ${money(totals.promotionDiscount)}")
                    }
                }
                paymentSummary.text = money(totals.chargeAmount)
                paymentDetail.text = buildString {
                    append("Venta ${money(totals.grossSale)}")
                    if (totals.promotionDiscount > 0.001) append(" · promoción -${money(totals.promotionDiscount)}")
                    if (totals.deduction + totals.boxChangeDiscount > 0.001) {
                        append(" · ajuste -${money(totals.deduction + totals.boxChangeDiscount)}")
                    }
                    if (totals.priorCreditApplied > 0.001) {
                        append(" · saldo -${money(totals.priorCreditApplied)}")
                    }
                }
                // The reference field is shown only for a real transfer amount, above the 0.001
                // threshold.
                transferReference.visibility = if (doubleOf(transfer) > 0.001) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                salePreview.text = "Revisa cantidades"
                paymentSummary.text = "--"
                paymentDetail.text = e.message ?: "Revisa los datos capturados."
            }
        }
    }

    private fun validateChangesStep(): Boolean {
        entries.forEach { entry ->
            val before = intOf(entry.clientBefore)
            val retired = intOf(entry.retired)
            if (before < 0 || retired < 0) {
                Ui.toast(this, "Las cantidades no pueden ser negativas en ${entry.name}.")
                return false
            }
            if (retired > before) {
                Ui.toast(this, "No puedes retirar más ${entry.name} del que tiene el cliente.")
                entry.retired.requestFocus()
                return false
            }
            if (retired > 0 && entry.reason.text.isNullOrBlank()) {
                Ui.toast(this, "Captura el motivo del cambio en ${entry.name}.")
                entry.reason.requestFocus()
                return false
            }
        }
        return true
    }

    private fun validateReplacementStep(): Boolean {
        // Each step re-runs the earlier steps, so passing a later step implies every earlier rule
        // holds.
        if (!validateChangesStep()) return false
        entries.forEach { entry ->
            val retired = intOf(entry.retired)
            val replaced = intOf(entry.replaced)
            if (replaced > retired) {
                Ui.toast(this, "El reemplazo de ${entry.name} no puede superar lo retirado.")
                entry.replaced.requestFocus()
                return false
            }
            if (replaced > entry.truckBefore) {
                Ui.toast(this, "La camioneta no tiene suficiente ${entry.name} para el reemplazo.")
                entry.replaced.requestFocus()
                return false
            }
            val boxReplaced = intOf(entry.replacedFromSoldBox)
            if (boxModeCode(entry) == "caja_vendida_cubre_cambio") {
                if (boxReplaced > replaced) {
                    Ui.toast(this, "Las unidades tomadas de la caja no pueden superar el reemplazo de ${entry.name}.")
                    entry.replacedFromSoldBox.requestFocus()
                    return false
                }
                // Units cannot come from a sold box unless at least one box was sold.
                if (boxReplaced > 0 && intOf(entry.soldBoxes) <= 0) {
                    Ui.toast(this, "Registra al menos una caja vendida de ${entry.name}.")
                    entry.soldBoxes.requestFocus()
                    return false
                }
            }
        }
        return true
    }

    private fun validateSaleStep(): Boolean {
        if (!validateReplacementStep()) return false
        entries.forEach { entry ->
            val replaced = intOf(entry.replaced)
            val physicalSale = intOf(entry.soldBoxes) * entry.unitsPerBox + intOf(entry.newSale)
            val replacedFromSoldBox = if (boxModeCode(entry) == "caja_vendida_cubre_cambio") {
                intOf(entry.replacedFromSoldBox)
            } else {
                0
            }
            // Units from a sold box are already inside replaced, so they are taken out to avoid
            // counting them twice. Example: truck 30, replaced 4 (all from the box), physical sale
            // 27 gives sale 23, and 4 + 23 = 27 ≤ 30 passes.
            val sale = physicalSale - replacedFromSoldBox
            if (replaced + sale > entry.truckBefore) {
                Ui.toast(this, "La suma de reemplazo y venta supera el inventario de camioneta para ${entry.name}.")
                entry.newSale.requestFocus()
                return false
            }
        }
        // A final calculate run catches any rule it enforces and shows its message.
        return try {
            calculate(false)
            true
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa la venta nueva.")
            false
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator on any device, e.g. 12.5 becomes "12.50".
     */
    private fun formatAmount(value: Double): String = String.format(Locale.US, "%.2f", value)

    private fun fillAllCash() {
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        // The whole charge goes to one method and the others are zeroed, so the three fields add
        // up to the charge.
        cash.setText(formatAmount(totals.chargeAmount))
        transfer.setText("0.00")
        credit.setText("0.00")
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Efectivo · ${money(totals.chargeAmount)}"
        }
    }

    private fun fillAllTransfer() {
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        cash.setText("0.00")
        transfer.setText(formatAmount(totals.chargeAmount))
        credit.setText("0.00")
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Transferencia · ${money(totals.chargeAmount)}"
        }
    }

    private fun fillAllCredit() {
        // When credit is not allowed this does nothing, without a message.
        if (!creditAllowed) return
        val totals = try {
            calculate(false)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "Revisa las cantidades.")
            return
        }
        cash.setText("0.00")
        transfer.setText("0.00")
        credit.setText(formatAmount(totals.chargeAmount))
        if (::paymentMethodStatus.isInitialized) {
            paymentMethodStatus.text = "Crédito · ${money(totals.chargeAmount)}"
        }
    }
}
