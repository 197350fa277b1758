/*
 * Builds the thermal-printer settings screen and carries out the actions it offers. onCreate picks
 * a navigation scaffold from the session role and runs two preference migrations. It then calls
 * render(), which rebuilds every card from ThermalPrinterPreferences. Each button writes to
 * printerPrefs or calls ThermalPrinterManager. Handlers that change the stored device, profile or
 * label format call render() again so the screen always matches the preferences. Scans, tests and
 * the BLE diagnostic run in lifecycleScope coroutines, and failures show the exception message or
 * a fixed fallback text.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.launch

class PrinterSettingsActivity : BaseActivity() {
    /**
     * Created lazily on first access, which is the migration code in onCreate, so construction
     * happens only after the activity exists. The same instance is then read by render() and
     * written by every selection handler.
     */
    private val printerPrefs by lazy { ThermalPrinterPreferences(this) }
    /**
     * Lazy as well, so it is built only when a scan, listing, test or diagnostic first runs.
     */
    private val printer by lazy { ThermalPrinterManager(this) }
    /**
     * Assigned in onCreate before the first render(); render() clears and refills it each time.
     * Reading it before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        // The role string chooses the navigation: "admin" and "almacen" get their own menus with
        // the "printer" entry, and any other value, including an unknown role, falls back to the
        // driver menu with "config".
        setContentView(
            Ui.moduleScaffold(
                this,
                root,
                when (session.role) {
                    "admin" -> AppNavigation.admin(this, "printer")
                    "almacen" -> AppNavigation.warehouse(this, "printer")
                    else -> AppNavigation.driver(this, "config")
                }
            )
        )
        // Both migrations run before the first render() so the profile and device rows already
        // show the migrated values. The P2 check runs first, then the M102 one.
        migrateP2FromClassicProfile()
        migrateM102FromBleProfile()
        render()
    }

    private fun migrateP2FromClassicProfile() {
        // Trimming and upper-casing make the match tolerant of case and padding: " p2-4f " becomes
        // "P2-4F", which starts with "P2-". "P2X" does not match, and a blank name becomes "",
        // which matches neither test.
        val oldName = printerPrefs.deviceName.trim().uppercase()
        val likelyBleP2 = oldName == "P2" || oldName.startsWith("P2-")
        // This only acts when the name looks like that printer and the stored profile is not
        // already the P2 one, so a correctly configured device is left alone.
        if (likelyBleP2 && !printerPrefs.isP2Profile()) {
            printerPrefs.protocol = ThermalPrinterPreferences.PROTOCOL_DOTHAN_BLE
            // The saved device was chosen under the previous profile, so it is dropped and the
            // user must pick it again through the BLE scan, as the toast asks.
            printerPrefs.clearDevice()
            Ui.toast(this, "P2 ahora usa BLE. Busca la impresora nuevamente una sola vez.")
        }
    }

    private fun migrateM102FromBleProfile() {
        // The condition and the change both live in the preferences class. This screen only
        // reports it, and only when the call returns true.
        if (printerPrefs.migrateM102BleToSppIfNeeded()) {
            Ui.toast(this, "M102 ahora usa Bluetooth clásico SPP. Vincúlala en Ajustes y selecciónala nuevamente.")
        }
    }

    /**
     * Rebuilds the whole screen from current preferences. Clearing first matters because render()
     * is called again after every selection, profile change and permission result, and without it
     * each call would append duplicate cards.
     */
    private fun render() {
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Impresora térmica 50 mm"))
        root.addView(
            Ui.muted(
                this,
                "P2/WePrint continúa por BLE. La M102 usa Bluetooth Classic SPP con la receta exacta Print Master M120 para M102: 384 px BW1 sin comandos mezclados de M110."
            )
        )

        root.addView(Ui.sectionLabel(this, "Perfil de impresora"))
        val profile = Ui.vertical(this, 7)
        profile.addView(Ui.infoRow(this, "Perfil", value = printerPrefs.protocolLabel()))
        profile.addView(
            Ui.infoRow(
                this,
                "Dispositivo seleccionado",
                value = printerPrefs.deviceName.ifBlank { "Sin configurar" }
            )
        )
        profile.addView(Ui.infoRow(this, "Ancho", value = "50 mm"))

        // Checked on every render(), so after a grant the warning and the button disappear when
        // onRequestPermissionsResult re-renders, and they stay visible after a denial.
        if (!hasRequiredBluetoothPermissions()) {
            profile.addView(Ui.warningStatus(this, "Falta permiso Bluetooth / Dispositivos cercanos"))
            profile.addView(Ui.button(this, "Permitir Bluetooth") { requestBluetoothPermissions() })
        }

        // The P2 test is made first, then M102, then a generic paired-device picker. If both
        // predicates were true, the P2 branch would win. The diagnostics card repeats this order.
        if (printerPrefs.isP2Profile()) {
            profile.addView(Ui.button(this, "Buscar impresoras BLE (P2 / WePrint)") { scanBlePrinters() })
            profile.addView(
                Ui.muted(
                    this,
                    "La P2 no necesita emparejarse desde Ajustes; RutaPan la conecta directamente por BLE."
                )
            )
        } else if (printerPrefs.isM102Profile()) {
            profile.addView(Ui.button(this, "Buscar M102 por Bluetooth clásico") { scanM102Printers() })
            profile.addView(Ui.secondaryButton(this, "Seleccionar M102 ya vinculada") { selectPairedPrinter() })
            profile.addView(
                Ui.muted(
                    this,
                    "RutaPan busca la M102 por Bluetooth Classic SPP. Cierra Print Master antes de imprimir. El trabajo usa la receta exacta M102/Print Master M120."
                )
            )
        } else {
            profile.addView(
                Ui.button(
                    this,
                    "Seleccionar impresora Bluetooth vinculada"
                ) { selectPairedPrinter() }
            )
        }

        // These two actions are offered in every profile, outside the branch above.
        profile.addView(Ui.secondaryButton(this, "Cambiar perfil de impresión") { selectProtocol() })
        profile.addView(
            Ui.secondaryButton(this, "Abrir ajustes Bluetooth") {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }
        )
        root.addView(Ui.card(this, profile))

        root.addView(Ui.sectionLabel(this, "Papel y avance"))
        val continuous = Ui.vertical(this, 7)
        // Inside apply, isChecked is set before the listener is attached, so loading the stored
        // value does not write it back. Each toggle then saves at once, and no render() is needed
        // because the switch already shows its own state.
        val continuousSwitch = MaterialSwitch(this).apply {
            text = "Recibos en modo continuo"
            isChecked = printerPrefs.continuousReceipts
            setOnCheckedChangeListener { _, checked -> printerPrefs.continuousReceipts = checked }
        }
        continuous.addView(continuousSwitch)
        continuous.addView(
            Ui.muted(
                this,
                "P2/WePrint rasteriza por BLE. M102/Print Master usa 384 px BW1 por Bluetooth Classic SPP. Las etiquetas mantienen formato 50 × 30."
            )
        )
        // Same pattern as above: the stored value is loaded before the listener, and every change
        // is saved immediately.
        continuous.addView(
            MaterialSwitch(this).apply {
                text = "Detectar/avanzar etiqueta 50 × 30"
                isChecked = printerPrefs.labelFormFeed
                setOnCheckedChangeListener { _, checked -> printerPrefs.labelFormFeed = checked }
            }
        )
        root.addView(Ui.card(this, continuous))

        root.addView(Ui.sectionLabel(this, "Formato de etiquetas de producto"))
        val labelFormat = Ui.vertical(this, 7)
        // The label comes from the stored format. selectProductLabelFormat re-renders after a
        // change, so this row stays current.
        labelFormat.addView(Ui.infoRow(this, "Formato actual", value = printerPrefs.productLabelFormatLabel()))
        labelFormat.addView(
            Ui.muted(
                this,
                "La descripción del producto siempre se imprime. Puedes usar solo QR, solo código de barras o ambos en la misma etiqueta 50 × 30. Las etiquetas de clientes continúan con nombre + QR."
            )
        )
        labelFormat.addView(Ui.button(this, "Cambiar formato de etiqueta") { selectProductLabelFormat() })
        root.addView(Ui.card(this, labelFormat))

        // Only M102 profiles get this card; its rows are fixed text and read no device state.
        if (printerPrefs.isM102Profile()) {
            root.addView(Ui.sectionLabel(this, "Protocolo M102"))
            val protocol = Ui.vertical(this, 7)
            protocol.addView(Ui.infoRow(this, "Transporte", value = "Bluetooth Classic SPP"))
            protocol.addView(Ui.infoRow(this, "Protocolo", value = "Print Master · secuencia HCI capturada"))
            protocol.addView(Ui.infoRow(this, "Raster", value = "384 px · BW1 · MSB-first"))
            protocol.addView(
                Ui.muted(
                    this,
                    "RutaPan replica el orden observado en Print Master: preparar (1F 11 0B), esperar, inicializar (ESC @), esperar y después enviar Print Multi 1 + GS v 0. El raster no sustituye bytes ni agrega comandos M110."
                )
            )
            root.addView(Ui.card(this, protocol))
        }

        root.addView(Ui.sectionLabel(this, "Prueba y diagnóstico"))
        val diagnostics = Ui.vertical(this, 7)
        // The test buttons follow the same three-way profile branch as the profile card.
        if (printerPrefs.isP2Profile()) {
            diagnostics.addView(
                Ui.button(this, "Imprimir prueba P2 / WePrint BLE") {
                    // The P2 protocol constant is passed explicitly, so the test names that
                    // protocol rather than whatever printerPrefs.protocol holds.
                    testSpecific(ThermalPrinterPreferences.PROTOCOL_DOTHAN_BLE)
                }
            )
            diagnostics.addView(Ui.secondaryButton(this, "Diagnóstico BLE de la impresora") { diagnoseBle() })
            diagnostics.addView(
                Ui.muted(
                    this,
                    "La P2 conserva el controlador BLE que ya funciona. Esta actualización no modifica su protocolo."
                )
            )
        } else if (printerPrefs.isM102Profile()) {
            diagnostics.addView(
                Ui.button(this, "Imprimir prueba M102 · secuencia HCI Print Master") { testM102Exact() }
            )
            diagnostics.addView(
                Ui.secondaryButton(this, "Prueba de cabezal · secuencia HCI") { testM102HeadPattern() }
            )
            diagnostics.addView(Ui.secondaryButton(this, "Diagnóstico SPP M102") { diagnoseM102Spp() })
            diagnostics.addView(
                Ui.muted(
                    this,
                    "Antes de probar, cierra Print Master. La prueba usa la misma secuencia de preparación e inicialización observada en el registro Bluetooth HCI."
                )
            )
        } else {
            diagnostics.addView(
                Ui.button(this, "Imprimir prueba con ${printerPrefs.protocolLabel()}") { printTest() }
            )
            diagnostics.addView(
                Ui.muted(
                    this,
                    "Estos perfiles clásicos se conservan para futuras impresoras que realmente usen ESC/POS, TSPL o CPCL."
                )
            )
        }
        root.addView(Ui.card(this, diagnostics))
    }

    /**
     * On API 31 (S) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. On
     * earlier versions, only ACCESS_FINE_LOCATION is checked. A single missing permission returns
     * false.
     */
    private fun hasRequiredBluetoothPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 701 must match the check in onRequestPermissionsResult, otherwise the
            // screen would not re-render after the dialog.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                701
            )
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 701)
        }
    }

    /**
     * Without permissions this only asks for them and returns. The scan is not resumed after a
     * grant, so the user has to tap the button again.
     */
    private fun scanBlePrinters() {
        if (!hasRequiredBluetoothPermissions()) {
            requestBluetoothPermissions()
            return
        }
        Ui.toast(this, "Buscando impresoras BLE durante 5 segundos…")
        // The coroutine is tied to the activity lifecycle, so a scan still running when the
        // activity is destroyed is cancelled and shows no dialog.
        lifecycleScope.launch {
            try {
                // The scan runs for 5000 ms before the list is inspected.
                val devices = printer.scanBleDevices(5000L)
                if (devices.isEmpty()) {
                    MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                        .setTitle("No se encontraron impresoras BLE")
                        .setMessage(
                            "Enciende la P2, cierra WePrint si la tiene conectada y vuelve a buscar. " +
                                "Solo una app puede mantener la conexión BLE activa a la vez."
                        )
                        .setPositiveButton("Aceptar", null)
                        .show()
                    // The labelled return leaves only the coroutine; the dialog above stays open.
                    return@launch
                }
                // Labels are built in the same order as devices, so the index passed to the
                // setItems callback selects the matching device.
                val labels = devices.map { "${it.name}\n${it.address}" }.toTypedArray()
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Seleccionar impresora BLE")
                    .setItems(labels) { _, index ->
                        val selected = devices[index]
                        // Name and address are saved together, then render() refreshes the
                        // "Dispositivo seleccionado" row.
                        printerPrefs.deviceName = selected.name
                        printerPrefs.deviceAddress = selected.address
                        render()
                        Ui.toast(
                            this@PrinterSettingsActivity,
                            "${selected.name} guardada. Ejecuta la prueba P2/WePrint."
                        )
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            } catch (exception: Exception) {
                // A null exception message falls back to the fixed text.
                Ui.toast(this@PrinterSettingsActivity, exception.message ?: "No fue posible buscar impresoras BLE.")
            }
        }
    }

    private fun scanM102Printers() {
        if (!hasRequiredBluetoothPermissions()) {
            requestBluetoothPermissions()
            return
        }
        Ui.toast(this, "Buscando M102 por Bluetooth clásico durante 9 segundos…")
        lifecycleScope.launch {
            try {
                // The classic scan gets 9000 ms, longer than the 5000 ms BLE scan.
                val devices = printer.scanM102ClassicDevices(9000L)
                if (devices.isEmpty()) {
                    MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                        .setTitle("No se encontró la M102")
                        .setMessage(
                            "Enciende la M102, cierra Print Master y vuelve a buscar. Si continúa sin aparecer, abre Ajustes > Bluetooth y vincúlala primero."
                        )
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Abrir Bluetooth") { _, _ ->
                            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                        .show()
                    return@launch
                }
                // A star is added to names beginning with M102, ignoring case. For example,
                // "m102-A1" becomes "m102-A1 ★" and "Label M102" gets no star. The list keeps the
                // scan order, so indices still match devices.
                val labels = devices.map { device ->
                    val marker = if (device.name.equals("M102", true) || device.name.startsWith("M102", true)) " ★" else ""
                    "${device.name}$marker\n${device.address}"
                }.toTypedArray()
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Seleccionar M102 / Bluetooth clásico")
                    .setItems(labels) { _, index ->
                        val selected = devices[index]
                        // As in the BLE picker, name and address are stored as a pair and the
                        // screen is rebuilt.
                        printerPrefs.deviceName = selected.name
                        printerPrefs.deviceAddress = selected.address
                        render()
                        Ui.toast(this@PrinterSettingsActivity, "${selected.name} guardada. Ejecuta la prueba M102 SPP.")
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            } catch (exception: Exception) {
                Ui.toast(this@PrinterSettingsActivity, exception.message ?: "No fue posible buscar la M102.")
            }
        }
    }

    private fun selectPairedPrinter() {
        if (!hasRequiredBluetoothPermissions()) {
            requestBluetoothPermissions()
            return
        }
        // This listing is synchronous, without a coroutine. The profile decides which paired list
        // is read, and any exception shows a toast and leaves the method before a dialog is built.
        val devices = try {
            if (printerPrefs.isM102Profile()) printer.m102PairedDevices() else printer.pairedDevices()
        } catch (exception: Exception) {
            Ui.toast(this, exception.message ?: "No fue posible listar dispositivos.")
            return
        }
        if (devices.isEmpty()) {
            // The message text depends on the profile, and both variants offer a shortcut to the
            // system Bluetooth settings.
            MaterialAlertDialogBuilder(this)
                .setTitle("Sin dispositivos vinculados")
                .setMessage(
                    if (printerPrefs.isM102Profile()) {
                        "Vincula primero la M102 desde Ajustes > Bluetooth. Después vuelve a RutaPan y selecciónala aquí."
                    } else {
                        "No hay impresoras Bluetooth clásicas vinculadas."
                    }
                )
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir Bluetooth") { _, _ ->
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .show()
            return
        }
        // Labels follow devices order, so the index maps straight back to the chosen device.
        val labels = devices.map { "${it.name}\n${it.address}" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(if (printerPrefs.isM102Profile()) "Seleccionar M102 vinculada" else "Seleccionar impresora clásica")
            .setItems(labels) { _, index ->
                val selected = devices[index]
                // Unlike the scan pickers, the selection here only re-renders and shows no
                // confirmation toast.
                printerPrefs.deviceName = selected.name
                printerPrefs.deviceAddress = selected.address
                render()
            }
            .show()
    }

    private fun selectProductLabelFormat() {
        // values and labels are parallel arrays, so position i of one describes position i of the
        // other.
        val values = arrayOf(ThermalPrinterPreferences.PRODUCT_LABEL_QR, ThermalPrinterPreferences.PRODUCT_LABEL_BARCODE, ThermalPrinterPreferences.PRODUCT_LABEL_BOTH)
        val labels = arrayOf("Descripción + QR", "Descripción + código de barras", "Descripción + QR + código de barras")
        // indexOf returns -1 for a stored value not in the list, and coerceAtLeast(0) then
        // pre-selects the first option, QR. A stored BARCODE value gives index 1.
        val checked = values.indexOf(printerPrefs.productLabelFormat).coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle("Etiqueta de producto 50 × 30")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                printerPrefs.productLabelFormat = values[which]
                dialog.dismiss()
                render()
                Ui.toast(this, "Formato guardado: ${printerPrefs.productLabelFormatLabel()}.")
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun selectProtocol() {
        // These are parallel arrays again: index 0 is the P2 BLE profile, 1 is M102 SPP, and 2 to
        // 4 are the other protocol constants.
        val values = arrayOf(ThermalPrinterPreferences.PROTOCOL_DOTHAN_BLE, ThermalPrinterPreferences.PROTOCOL_PHOMEMO_M102_SPP, ThermalPrinterPreferences.PROTOCOL_ESC_POS, ThermalPrinterPreferences.PROTOCOL_TSPL, ThermalPrinterPreferences.PROTOCOL_CPCL)
        val labels = arrayOf(
            "P2 / WePrint BLE · HOLYHAH P2",
            "M102 / Print Master SPP · Label Maker M102",
            "ESC/POS · futuras impresoras de recibos",
            "TSPL/TSPL2 · compatibilidad avanzada",
            "CPCL · compatibilidad avanzada"
        )
        // An unknown stored protocol gives -1, which is raised to 0, so the P2 BLE entry appears
        // checked.
        val checked = values.indexOf(printerPrefs.protocol).coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle("Perfil de impresión")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                val previous = printerPrefs.protocol
                val selected = values[which]
                printerPrefs.protocol = selected
                // The device is cleared only on a real change. Picking the current profile again
                // keeps the selected printer, while switching transport forces a new selection.
                if (previous != selected) printerPrefs.clearDevice()
                dialog.dismiss()
                render()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun printTest() {
        // The configured flag from the preferences decides whether any device is set; without it
        // no coroutine is started.
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona una impresora primero.")
            return
        }
        lifecycleScope.launch {
            try {
                printer.printTest()
                // The label is read after the print succeeds, from the current profile.
                Ui.toast(this@PrinterSettingsActivity, "Prueba enviada con ${printerPrefs.protocolLabel()}.")
            } catch (exception: Exception) {
                Ui.toast(this@PrinterSettingsActivity, exception.message ?: "No fue posible imprimir.")
            }
        }
    }

    /**
     * It has the same configured guard as printTest, but the caller chooses the protocol, and
     * success is reported in a dialog rather than a toast.
     */
    private fun testSpecific(protocol: String) {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona primero la impresora para este perfil.")
            return
        }
        lifecycleScope.launch {
            try {
                printer.printProtocolTest(protocol)
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Prueba enviada")
                    .setMessage(
                        "La prueba se envió con ${printerPrefs.protocolLabel(protocol)}. " +
                            "Debe aparecer texto visible, no solo un pitido o una etiqueta en blanco."
                    )
                    .setPositiveButton("Aceptar", null)
                    .show()
            } catch (exception: Exception) {
                Ui.toast(this@PrinterSettingsActivity, exception.message ?: "No fue posible imprimir.")
            }
        }
    }

    /**
     * It needs a configured device. Both success and failure are shown in dialogs, so the
     * exception text stays on screen until dismissed.
     */
    private fun testM102Exact() {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona primero la M102.")
            return
        }
        lifecycleScope.launch {
            try {
                printer.printM102ExactTest()
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Prueba M102 enviada")
                    .setMessage(
                        "Se envió la receta exacta Print Master M120: ESC @ + Print Multi 1 + GS v 0, sin modificar bytes del raster. Debe aparecer texto y QR visibles."
                    )
                    .setPositiveButton("Aceptar", null)
                    .show()
            } catch (exception: Exception) {
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Prueba M102")
                    .setMessage(exception.message ?: "No fue posible enviar la prueba.")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }
        }
    }

    /**
     * It follows the same guard-launch-dialog pattern as testM102Exact, but calls the head-pattern
     * print instead.
     */
    private fun testM102HeadPattern() {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona primero la M102.")
            return
        }
        lifecycleScope.launch {
            try {
                printer.printM102HeadPatternTest()
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Prueba de cabezal enviada")
                    .setMessage(
                        "La etiqueta debe mostrar tres franjas negras horizontales. Si el papel se mueve pero no aparece ninguna franja, anota ese resultado; indica que el firmware sigue rechazando el raster."
                    )
                    .setPositiveButton("Aceptar", null)
                    .show()
            } catch (exception: Exception) {
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Prueba de cabezal M102")
                    .setMessage(exception.message ?: "No fue posible enviar el patrón de cabezal.")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }
        }
    }

    /**
     * Unlike diagnoseBle, this calls the manager directly on the caller's thread (the click
     * handler) rather than inside a coroutine.
     */
    private fun diagnoseM102Spp() {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona primero la M102 vinculada.")
            return
        }
        try {
            // The returned summary string is shown exactly as the dialog message.
            val diagnostic = printer.m102DiagnosticSummary()
            MaterialAlertDialogBuilder(this)
                .setTitle("Diagnóstico SPP M102")
                .setMessage(diagnostic)
                .setPositiveButton("Aceptar", null)
                .show()
        } catch (exception: Exception) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Diagnóstico SPP M102")
                .setMessage(exception.message ?: "No fue posible revisar la M102.")
                .setPositiveButton("Aceptar", null)
                .show()
        }
    }

    /**
     * It needs a configured device and runs in lifecycleScope; both the summary and any failure
     * message are shown in a dialog.
     */
    private fun diagnoseBle() {
        if (!printerPrefs.configured) {
            Ui.toast(this, "Selecciona primero una impresora BLE.")
            return
        }
        lifecycleScope.launch {
            try {
                val diagnostic = printer.bleDiagnosticSummary()
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Diagnóstico BLE")
                    .setMessage(diagnostic)
                    .setPositiveButton("Aceptar", null)
                    .show()
            } catch (exception: Exception) {
                MaterialAlertDialogBuilder(this@PrinterSettingsActivity)
                    .setTitle("Diagnóstico BLE")
                    .setMessage(exception.message ?: "No fue posible leer los servicios de la impresora.")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }
        }
    }

    /**
     * Only request code 701 is acted on, and it re-renders whatever the grant results were.
     * render() re-checks permissions itself, so a denial leaves the warning in place.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 701) render()
    }
}
