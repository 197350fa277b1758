/*
 * Simulates the printers at the far end of the app's Bluetooth and checks what the app prints.
 * Classic RFCOMM sockets and writes to the P2's BLE print characteristic both land in one shared
 * byte buffer, which tests take and clear with printed(). Helpers parse P2 packets into raster
 * rows, decode QR codes from rasters, pull text lines from TSPL jobs and drive the list dialogs of
 * the printer settings. The printing tests set up server data and bond or scan a printer. They
 * then print a sale receipt, a route breakdown, truck inventory or product and client labels, and
 * compare the bytes.
 */
package com.ralderel.rutapan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The printer at the far end of the app's Bluetooth: each RFCOMM socket the app opens, secure or not, is one
 * connection of Robolectric's socket shadow whose output the printer reads into [PrinterTest.received].
 */
@Implements(BluetoothDevice::class)
class PrinterDevice : ShadowBluetoothDevice() {
    /**
     * Secure and insecure sockets both get a fresh simulated printer connection, and the service
     * UUID is ignored.
     */
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket = PrinterTest.connection()

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket = PrinterTest.connection()
}

/** Base of the printing tests: Bluetooth on, its permissions granted, and what the printers received. */
@Config(shadows = [PrinterDevice::class])
abstract class PrinterTest : AppTest() {
    companion object {
        /**
         * Every connection's reader thread and every GATT write add to this buffer, so all access
         * locks on it. Living in the companion lets the shadow reach it without a test instance.
         */
        val received = ByteArrayOutputStream()

        fun connection(): BluetoothSocket {
            // Each call makes a fresh shadowed socket whose output sink yields whatever the app
            // writes to the socket's output stream.
            val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
            val sink = shadowOf(socket).outputStreamSink
            // A daemon thread drains the sink as the app writes, and it cannot keep the test JVM
            // alive.
            thread(isDaemon = true) {
                val buffer = ByteArray(4096)
                try {
                    while (true) {
                        val n = sink.read(buffer)
                        // A negative count is end of stream, reached once the app's side closes.
                        if (n < 0) break
                        synchronized(received) { received.write(buffer, 0, n) }
                    }
                } catch (_: IOException) {
                }
            }
            return socket
        }
    }

    /**
     * Looked up on each use from the Robolectric application's BluetoothManager.
     */
    protected val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    @Before
    fun bluetooth() {
        // The buffer is static, so it is emptied before each test to keep earlier bytes out.
        synchronized(received) { received.reset() }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    /** Devices bonded to the phone, named as given. */
    protected fun bonded(vararg names: String): List<BluetoothDevice> = names.mapIndexed { i, name ->
        adapter.getRemoteDevice("00:11:22:33:44:5$i").also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
    }.also { shadowOf(adapter).setBondedDevices(it.toSet()) }

    /**
     * A P2 found by a BLE scan, answering GATT with its FFE0 print service; what the app writes to FFE2 goes
     * into [received].
     */
    /** The P2's latest connection. */
    protected lateinit var p2Gatt: BluetoothGatt

    protected fun p2Printer() {
        // The app's BLE search finds this fixed address, which is registered as a scan result with
        // signal strength -50.
        val p2 = adapter.getRemoteDevice("DC:0D:30:00:00:01")
        shadowOf(p2).setName("P2-0001")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(p2, null, -50, 0))
        // Runs on each GATT connection the app makes, so p2Gatt always holds the latest one and
        // every connection offers the same service.
        shadowOf(p2).setGattConnectionInterceptor { gatt ->
            p2Gatt = gatt
            fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
            val service = BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(object : BluetoothGattCharacteristic(uuid("ffe2"), PROPERTY_WRITE, PERMISSION_WRITE) {
                // Every value the app sets on FFE2 is copied into the shared buffer before being
                // stored as the characteristic's value.
                override fun setValue(value: ByteArray?): Boolean {
                    synchronized(received) { received.write(value!!) }
                    return super.setValue(value)
                }
            })
            shadowOf(gatt).addDiscoverableService(service)
            // The service is made discoverable before the connection is reported, so discovery
            // after connecting finds it.
            shadowOf(gatt).notifyConnection(p2.address)
        }
    }

    /**
     * Reads a P2 length field. A first byte of 0xC0 or more starts a two-byte value whose high
     * part is that byte's low six bits, so C1 20 reads as 0x120 = 288 with width 2, while 30 reads
     * as 48 with width 1.
     */
    private fun short(data: ByteArray, at: Int): Pair<Int, Int> = (data[at].toInt() and 0xFF).let {
        if (it >= 0xC0) (((it and 0x3F) shl 8) or (data[at + 1].toInt() and 0xFF)) to 2 else it to 1
    }

    /** The P2 packets received, 1F cmd len data checksum (each checksum checked), as command to data. */
    protected fun p2Packets(): List<Pair<Int, ByteArray>> {
        val stream = printed()
        val packets = mutableListOf<Pair<Int, ByteArray>>()
        var at = 0
        while (at < stream.size) {
            // Every packet must start with 0x1F, followed by the command byte and then the length
            // field at at + 2.
            assertEquals(0x1F, stream[at].toInt())
            val (size, width) = short(stream, at + 2)
            val start = at + 2 + width
            // The checksum covers the command, length and data bytes, and its inverted low byte
            // must follow the data. For command 0x42, length 1 and data 02 the sum is 0x45 and the
            // checksum byte 0xBA.
            val sum = (at + 1 until start + size).sumOf { stream[it].toInt() and 0xFF }
            assertEquals(sum.inv() and 0xFF, stream[start + size].toInt() and 0xFF)
            packets += (stream[at + 1].toInt() and 0xFF) to stream.copyOfRange(start, start + size)
            // Skips past the checksum byte to the next packet; a stream cut short fails with an
            // index error.
            at = start + size + 1
        }
        return packets
    }

    /** The raster rows of the P2 line packets (repeats minus one, leading blank bytes, the rest). */
    protected fun p2Rows(packets: List<Pair<Int, ByteArray>>) = packets.filter { it.first == 0x21 }.flatMap { (_, data) ->
        val (repeat, w1) = short(data, 0)
        val (offset, w2) = short(data, w1)
        // Builds repeat + 1 identical rows, each padded with zeros or cut to 48 bytes. Repeat 1,
        // offset 3 and five data bytes give two rows of 3 zero bytes, the five bytes and 40 more
        // zeros.
        List(repeat + 1) { (ByteArray(offset) + data.copyOfRange(w1 + w2, data.size)).copyOf(48) }
    }

    /** Bytes received since the last call. */
    protected fun printed(): ByteArray = synchronized(received) { received.toByteArray().also { received.reset() } }

    /** Like waitUntil, with the clock moving on (the M102 driver waits on SystemClock). */
    protected fun settle(what: String, done: () -> Boolean) {
        // The limit is 30 seconds of real time, since the looper's clock is moved by hand and no
        // longer tracks wall time.
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // Each round moves the main looper's clock 100 ms and runs what becomes due, then
            // sleeps 20 ms of real time so background printing threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The text of the latest dialog, if any. */
    protected fun dialogText() = ShadowDialog.getLatestDialog()?.let { text(it.window!!.decorView) }.orEmpty()

    /** Picks the item of the open list dialog that starts with [label]. */
    protected fun pick(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Takes the first item whose text starts with label, so a short prefix picks the earliest
        // match; no match throws.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        // Idling the main looper lets the click's handlers, and any dialog they open, run before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** In the printer settings: a classic profile and one of the bonded printers. */
    protected fun choose(settings: Activity, profile: String, printer: String) {
        click(settings, "Cambiar perfil de impresión")
        pick(profile)
        click(settings, "Seleccionar impresora Bluetooth vinculada")
        pick(printer)
    }

    /** The text lines of a TSPL job (bold lines are printed twice). */
    protected fun tsplLines(job: String) =
        Regex("TEXT \\d+,\\d+,\"\\d\",0,1,1,\"(.*)\"\r\n").findAll(job).map { it.groupValues[1] }.toList()
            .fold(listOf<String>()) { lines, line -> if (lines.lastOrNull() == line) lines else lines + line }

    /** The QR code found in a 1-bit raster (rows of packed bits, most significant first). */
    protected fun qr(width: Int, rows: List<ByteArray>): String {
        // Pixel i sits in row i / width at byte (i % width) / 8. The bit index uses i % 8, which
        // matches the column only when width is a multiple of 8, as 384 is. Set bits become opaque
        // black 0xFF000000 and clear bits white.
        val pixels = IntArray(width * rows.size) { i ->
            if ((rows[i / width][i % width / 8].toInt() shr (7 - i % 8)) and 1 == 1) -0x1000000 else -1
        }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, rows.size, pixels)))
        // TRY_HARDER asks ZXing to search the image more thoroughly, and a raster with no readable
        // code throws.
        return MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }
}

class PrintingTest : PrinterTest() {
    private fun opensSettings(from: Activity): Activity {
        // A print without a configured printer must show this toast and start the printer settings
        // screen, which is returned for further setup.
        assertEquals("Configura primero la impresora térmica.", toast())
        return next(from).also { assertTrue(it is PrinterSettingsActivity) }
    }

    /** Posts [action] to the server stand-in as the app does. */
    private fun call(action: String, body: JSONObject, token: String = ""): JSONObject {
        // Reads the server address from a system property and posts to the API path. The action
        // name is written into body itself before sending.
        val http = URL(System.getProperty("rutapan.server.url") + "/mobile/api.php").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Authorization", "Bearer $token")
        http.outputStream.use { it.write(body.put("accion", action).toString().toByteArray()) }
        // The response body is parsed as one JSON object; an error status makes inputStream throw
        // instead.
        return JSONObject(http.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /** Route 1 done from another phone: 1 box + 3 conchas sold at stop 1, the other stops visited. */
    private fun routeDone() {
        // This helper gets a token of its own over HTTP, apart from the app's stored session.
        val token = call("login", JSONObject().put("email", "chofer@rutapan.test").put("password", "ruta123")).getString("token")
        (1..4).forEach { stop ->
            val visit = JSONObject().put("ruta_id", 1).put("parada_id", stop).put("efectivo_recibido", if (stop == 1) 127.0 else 0.0)
            // Stop 1 sells one box and three loose units for 127.0 cash. The breakdown test
            // expects 127.00 of gross sales from it, the same 1 × 100.00 + 3 × 9.00 the receipt
            // test's visit records.
            if (stop == 1) visit.put("items", JSONArray().put(JSONObject("{producto_id: 2, cantidad_venta_cajas: 1, cantidad_venta_unidades_sueltas: 3}")))
            call("sincronizar_visita_offline_v2", JSONObject().put("visita", visit), token)
        }
    }

    @Test
    fun saleReceiptFromTheVisitDialog() {
        login("chofer@rutapan.test", "ruta123")
        // Yesterday's route: stop 5 has its visit on the server, so the visit screen opens on its receipt.
        val visit = JSONObject("""{parada_id: 5, folio: "RP-2-0001", cliente_nombre: "Abarrotes Doña Lupe", fecha_recibo: "2025-01-01T10:00:00",
            items: [{producto_id: 2, producto_nombre: "Concha de vainilla", cantidad_venta_cajas: 1, cantidad_venta_unidades_sueltas: 3,
              cantidad_venta_nueva: 15, precio_unitario: 9.0, unidades_por_caja: 12, precio_caja: 100.0,
              cantidad_reemplazada_desde_caja_vendida: 0, importe_descuento_promocion: 0.0}],
            subtotal_venta_antes_promocion: 127.0, importe_a_cobrar: 127.0, efectivo_recibido: 127.0}""")
        // Stores the visit on the second route in the server's list, which the intent below opens
        // as route 2, stop 5.
        server.getJSONArray("rutas").getJSONObject(1).put("visitas", JSONArray().put(visit))
        val intent = Intent(app, SaleChangeActivity::class.java).putExtra("ruta_id", 2).putExtra("parada_id", 5).putExtra("cliente_id", 1)
        val sale = start(SaleChangeActivity::class.java, intent)
        waitUntil("receipt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val receipt = dialogView()
        click(receipt, "Imprimir recibo 50 mm")
        // The first print finds no printer, so settings open, and the P2 is then created and
        // scanned from there.
        val settings = opensSettings(sale)
        p2Printer()
        click(settings, "Buscar impresoras BLE (P2 / WePrint)")
        settle("scan") { dialogText().contains("Seleccionar impresora BLE") }
        pick("P2-0001")
        // The same receipt dialog prints again, now through the P2 just saved.
        click(receipt, "Imprimir recibo 50 mm")
        settle("P2 receipt") { toast() == "Recibo enviado a la impresora." }
        // Continuous paper: paper type 0, the receipt as 240-dot pages, then 4 lines of feed.
        val packets = p2Packets()
        assertEquals(listOf(0x42 to listOf<Byte>(0), 0x4A to listOf<Byte>(4)), listOf(packets.first(), packets.last()).map { it.first to it.second.toList() })
        val pages = packets.count { it.first == 0x20 }
        // More than one page was sent, each page has one 0x28 packet, and every page contributed
        // exactly 240 rows.
        assertTrue(pages > 1 && packets.count { it.first == 0x28 } == pages && p2Rows(packets).size == 240 * pages)
        // A print cancelled midway, as when its screen closes, still closes the printer's connection.
        val cancelled = CoroutineScope(Dispatchers.IO).launch { ThermalPrinterManager(sale).printSaleReceipt(visit, "Carlos Chofer") }
        // Waiting for the first bytes makes the cancel land while the print is under way.
        settle("P2 printing") { synchronized(received) { received.size() > 0 } }
        runBlocking { cancelled.cancelAndJoin() }
        assertTrue(shadowOf(p2Gatt).isClosed)
        // Drops the partial job's bytes so the TSPL check below starts from an empty buffer.
        printed()

        ShadowToast.reset()
        val classic = start(PrinterSettingsActivity::class.java)
        // also bonds the printer while passing its name on to choose.
        choose(classic, "TSPL", "Impresora 58".also { bonded(it) })
        // Continuous mode is switched on for receipts, and the assertion below pins the GAP line
        // the job then carries.
        click(classic, "Recibos en modo continuo")
        click(receipt, "Imprimir recibo 50 mm")
        settle("TSPL receipt") { toast() == "Recibo enviado a la impresora." }
        val job = String(printed(), Charsets.US_ASCII)
        assertTrue(job, job.startsWith("SIZE 50 mm,") && job.contains("GAP 2 mm,0 mm\r\n") && job.endsWith("PRINT 1,1\r\n"))
        // The client name is printed with n for ñ. Item and subtotal lines are padded so the
        // amount ends at column 32. 1 × 100.00 + 3 × 9.00 = 127.00 appears as the item, subtotal,
        // total and cash.
        assertEquals(
            listOf(
                "Panificadora La", "Espiga", "COMPROBANTE DE VENTA", "#RP-2-0001", "-".repeat(32),
                "Cliente: Abarrotes Dona Lupe", "Fecha: 01/01/2025 10:00", "Vendedor: Carlos Chofer", "-".repeat(32),
                "Concha de vainilla", "1 caja + 3 piezas        \$127.00", "-".repeat(32),
                "Subtotal                 \$127.00", "-".repeat(32), "TOTAL    \$127.00", "Efectivo \$127.00",
                "-".repeat(32), "Gracias por su compra",
            ),
            tsplLines(job)
        )
    }

    @Test
    fun routeBreakdownAndTruckInventory() {
        // Finishes route 1 on the server before the app logs in, so every screen below shows the
        // finished route.
        routeDone()
        val home = login("chofer@rutapan.test", "ruta123")
        waitUntil("home") { text(home).contains("Imprimir desglose final 50 mm") }
        val movements = start(DailyMovementsActivity::class.java)
        val inventory = start(DriverInventoryActivity::class.java)
        // All three screens must have loaded their data before the first click, since each print
        // is compared with the others.
        waitUntil("screens") { text(movements).contains("Imprimir desglose") && text(inventory).contains("Imprimir inventario") }
        click(movements, "Imprimir desglose final 50 mm")
        opensSettings(movements)
        click(inventory, "Imprimir inventario 50 mm")
        opensSettings(inventory)
        click(home, "Imprimir desglose final 50 mm")
        // Only the home screen's settings are used, yet the other two screens print with the same
        // choice, so the printer setting is shared.
        choose(opensSettings(home), "ESC/POS", "Impresora 58".also { bonded(it) })

        val jobs = listOf(home to "Desglose", movements to "Desglose", inventory to "Inventario").map { (screen, what) ->
            click(screen, if (screen === inventory) "Imprimir inventario 50 mm" else "Imprimir desglose final 50 mm")
            settle("print") { toast() == "$what enviado a la impresora." }
            String(printed(), Charsets.ISO_8859_1).also { ShadowToast.reset() }
        }
        // The breakdown from home, the one from daily movements and even the inventory print are
        // the same bytes.
        assertEquals(jobs[0], jobs[1])
        assertEquals(jobs[0], jobs[2])
        // Removes the leading ESC @ and every ESC a, ESC E or GS ! code with its one argument
        // byte, leaving plain text lines.
        val lines = jobs[0].removePrefix("\u001B@").replace(Regex("\u001B[aE].|\u001D!."), "").split("\n")
        // 4 boxes of 12 loaded is 48 units. Selling 1 box + 3 units takes 15, leaving 33 = 2 boxes
        // + 9 units, and those 9 make a partial box of 12.
        assertTrue(lines.toString(), lines.containsAll(listOf(
            "DESGLOSE FINAL DE RUTA", "Repartidor: Carlos Chofer", "Ruta: Ruta Centro",
            "Venta bruta              \$127.00", "Efectivo                 \$127.00", "Visitas                        4",
            "Concha de vainilla", "Carg 4 cajas", "Vend 1 caja + 3 piezas", "Resta 2 cajas + 9 piezas",
            "Caja incompleta: 9 de 12 piezas", "Fin del desglose",
        )))
    }

    @Test
    fun thermalLabelsOneSeveralAndAllVisible() {
        login("admin@rutapan.test", "admin123")
        val labels = start(AdminLabelsActivity::class.java)
        waitUntil("labels") { text(labels).contains("Dona glaseada") }
        // The first text field on the screen is the search box.
        fun search(query: String) = views(labels).filterIsInstance<EditText>().first().setText(query)
        search("dona")
        click(labels, "Imprimir 1 etiqueta 50×30")
        // Printing before any printer is set up is refused with this toast.
        assertEquals("Configura una impresora primero.", toast())
        click(labels, "Configurar impresora y etiquetas")
        val settings = next(labels)
        choose(settings, "ESC/POS", "Impresora 58".also { bonded(it) })
        click(settings, "Cambiar formato de etiqueta")
        pick("Descripción + QR + código de barras")
        // Closing settings returns the test to the labels screen with the chosen printer and label
        // format in effect.
        settings.finish()

        click(labels, "Imprimir 1 etiqueta 50×30")
        settle("label") { toast() == "Etiqueta enviada." }
        // ESC @, the QR (model 2, module 3, level M, stored, printed), Code 128 in set B, feed and form feed.
        val label = String(printed(), Charsets.ISO_8859_1)
        assertEquals(
            "\u001B@\u001Ba\u0001\u001BE\u0001\u001D!\u0000Dona glaseada\n" +
                "\u001D(k\u0004\u00001A2\u0000\u001D(k\u0003\u00001C\u0003\u001D(k\u0003\u00001E1" +
                "\u001D(k'\u00001P0RUTAPAN|PRODUCTO|DON|3|7501000000035\u001D(k\u0003\u00001Q0\n" +
                "\u001DH\u0002\u001Dh:\u001Dw\u0002\u001Df\u0000\u001DkI\u000F{B7501000000035\n\n\n\n\n\u000C",
            label
        )
        click(labels, "Imprimir varias de este producto")
        // The toast below shows that accepting the dialog as opened prints two copies.
        click(dialogView(), "Imprimir")
        settle("copies") { toast() == "2 etiqueta(s) enviadas." }
        // The copies are the single label's bytes repeated back to back.
        assertEquals(label + label, String(printed(), Charsets.ISO_8859_1))

        click(labels, "Configurar impresora y etiquetas")
        // Settings opened through the same button switch the labels to TSPL on the same printer.
        choose(next(labels), "TSPL", "Impresora 58")
        click(labels, "Clientes")
        // A search that leaves no client visible leaves nothing to print.
        search("zzz")
        click(labels, "Imprimir todas las visibles")
        assertEquals("No hay etiquetas para imprimir.", toast())
        search("lupe")
        click(labels, "Imprimir todas las visibles")
        settle("client labels") { toast() == "1 etiqueta(s) enviadas." }
        val job = String(printed(), Charsets.US_ASCII)
        assertTrue(job, job.startsWith("SIZE 50 mm,30 mm\r\nGAP 2 mm,0 mm\r\n"))
        assertEquals(listOf("Abarrotes Dona Lupe"), tsplLines(job))
        // The printed QR scans back as the client's own QR.
        val clients = call("admin_etiquetas_termicas", JSONObject(), SessionStore(app).token).getJSONObject("data").getJSONArray("clientes")
        val qr = clients.getJSONObject(0).getString("qr")
        // The job must end with a QRCODE command holding exactly that text, followed by the print
        // command.
        assertTrue(job, job.endsWith("QRCODE 116,31,L,4,A,0,\"$qr\"\r\nPRINT 1,1\r\n"))
    }
}
