package com.ralderel.rutapan

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

class SaleChangeReceiptPrinter(
    private val activity: SaleChangeActivity,
    private val visit: JSONObject
) {
    suspend fun print() {
        // A print failure is shown as a toast and not rethrown, so the caller carries on; a
        // cancellation still ends the caller.
        try {
            ThermalPrinterManager(activity).printSaleReceipt(visit, SessionStore(activity).userName)
            Ui.toast(activity, "Recibo enviado a la impresora.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Ui.toast(activity, e.message ?: "No fue posible imprimir el recibo.")
        }
    }
}
