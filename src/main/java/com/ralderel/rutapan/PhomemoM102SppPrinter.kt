/*
 * Drives a Phomemo M102 thermal printer over Bluetooth Classic SPP: it lists bonded devices, runs
 * discovery, reports a diagnostic, and prints bitmaps. Every print path follows the same steps. It
 * checks permission and the adapter, then resolves the device and scales the image to 384 px. It
 * builds a job body of `1F 11 21 01` plus GS v 0 raster blocks and opens a socket through a chain
 * of fallbacks. It sends the session handshake once, then the pre-job commands and body for each
 * job. Pacing uses `Thread.sleep` with the companion's delays, so print calls block their IO
 * thread for seconds. All expected failures surface as `ThermalPrinterException`.
 */
package com.ralderel.rutapan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Driver M102 por Bluetooth Classic SPP que replica la secuencia de Phomemo Print Master.
 *
 * RutaPan replica la secuencia observada antes de imprimir y mantiene el comando
 * Print Master M120 que se capturó: `1F 11 21 01` seguido de bloques
 * `GS v 0`, con mapeo MSB-first, negro=1 y sin sustitución de bytes de control.
 */
class PhomemoM102SppPrinter(private val context: Context) {

    /**
     * Snapshot returned by `diagnose`, combining what Android reports about the device with a
     * fixed description of the protocol this class sends.
     */
    data class Diagnostic(
        val deviceName: String,
        val address: String,
        val bondState: Int,
        val advertisedUuids: List<String>
    ) {
        /**
         * The "UUID anunciados" section is added only when the list is non-empty. `trim()` removes
         * the trailing newline left by the last `appendLine`.
         */
        fun summary(): String = buildString {
            appendLine("Dispositivo: $deviceName")
            appendLine("Dirección: $address")
            appendLine("Vinculación: ${bondLabel(bondState)}")
            appendLine("Transporte: Bluetooth Classic SPP / RFCOMM")
            appendLine("UUID SPP: $SPP_UUID")
            appendLine("Fallback RFCOMM: canales 1, 2, 3, 4 y 5")
            appendLine("Modelo/protocolo: M102 · secuencia HCI Print Master")
            appendLine("Sesión: 1F 11 12 -> 1F 11 07 -> 1F 11 11")
            appendLine("Pre-job: 1F 11 08 -> 1F 11 0B -> ESC @")
            appendLine("Job: 1F 11 21 01 + GS v 0 + raster completo")
            appendLine("Cierre: espera drenado RFCOMM / respuesta 1A 0F")
            appendLine("Raster: $TARGET_WIDTH_PX px · BW1 · MSB-first · sin sustitución de bytes")
            appendLine("GS v 0: hasta 65535 líneas por bloque")
            appendLine("Transporte: escritura continua; RFCOMM controla fragmentación/flujo")
            if (advertisedUuids.isNotEmpty()) {
                appendLine()
                appendLine("UUID anunciados:")
                advertisedUuids.forEach { appendLine(it) }
            }
        }.trim()

        /**
         * `BOND_NONE` and any unexpected value both fall to the unbonded label.
         */
        private fun bondLabel(state: Int): String = when (state) {
            BluetoothDevice.BOND_BONDED -> "vinculada"
            BluetoothDevice.BOND_BONDING -> "vinculando"
            else -> "sin vincular (RutaPan intentará SPP inseguro primero)"
        }
    }

    /**
     * Null when the system service is unavailable. `adapter` is re-read on every access rather
     * than cached.
     */
    private val bluetoothManager: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter

    /**
     * Before Android 12 there is no runtime `BLUETOOTH_CONNECT` permission, so older devices
     * always pass.
     */
    fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * On Android 12+ discovery needs both scan and connect permissions. On older versions,
     * discovery results require fine location.
     */
    fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED && hasConnectPermission()
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Throws for a missing permission, no adapter or Bluetooth off, in that order. Devices with no
     * readable address are dropped.
     */
    fun pairedDevices(): List<ThermalPrinterDevice> {
        if (!hasConnectPermission()) throw ThermalPrinterException("Permite Dispositivos cercanos para usar la M102.")
        val bt = adapter ?: throw ThermalPrinterException("Este teléfono no tiene Bluetooth.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de configurar la M102.")
        return bt.bondedDevices
            .orEmpty()
            .mapNotNull { safeThermalDevice(it) }
            .sortedWith(m102FirstComparator())
    }

    /**
     * Runs on the Main dispatcher. Receivers registered without a handler are called on the main
     * thread, so `found` is only touched from that one thread.
     */
    @SuppressLint("MissingPermission")
    suspend fun scan(timeoutMs: Long = 9_000L): List<ThermalPrinterDevice> = withContext(Dispatchers.Main) {
        if (!hasScanPermission()) throw ThermalPrinterException("Permite Bluetooth/Dispositivos cercanos para buscar la M102.")
        val bt = adapter ?: throw ThermalPrinterException("Este teléfono no tiene Bluetooth.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de buscar la M102.")

        // Keyed by address, so a device seen both as bonded and in discovery appears once.
        val found = linkedMapOf<String, ThermalPrinterDevice>()
        try {
            // Bonded devices are seeded first. If reading them throws `SecurityException`, the
            // scan still proceeds with discovery results only.
            bt.bondedDevices.orEmpty().forEach { device -> safeThermalDevice(device)?.let { found[it.address] = it } }
        } catch (_: SecurityException) { }

        val finished = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        // A later sighting of the same address replaces the earlier entry,
                        // including the name taken from the bonded list.
                        device?.let { safeThermalDevice(it)?.let { d -> found[d.address] = d } }
                    }
                    // Completing an already-completed deferred has no effect, so repeated finish
                    // broadcasts are harmless.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finished.complete(Unit)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // The receiver must be registered before `startDiscovery`, or early `ACTION_FOUND`
        // broadcasts would be missed.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        try {
            // Cancels any discovery already running so `startDiscovery` begins a fresh pass.
            try { if (bt.isDiscovering) bt.cancelDiscovery() } catch (_: Exception) { }
            if (!bt.startDiscovery()) throw ThermalPrinterException("Android no pudo iniciar la búsqueda Bluetooth clásica.")
            // On timeout this yields null and no error is raised. The result is whatever was
            // collected by then (default 9 s).
            withTimeoutOrNull(timeoutMs) { finished.await() }
        } finally {
            // This runs after success, timeout, cancellation or the `startDiscovery` failure, so
            // the receiver is always unregistered and discovery stopped.
            try { if (bt.isDiscovering) bt.cancelDiscovery() } catch (_: Exception) { }
            try { context.unregisterReceiver(receiver) } catch (_: Exception) { }
        }
        found.values.sortedWith(m102FirstComparator())
    }

    @SuppressLint("MissingPermission")
    fun diagnose(address: String): Diagnostic {
        if (!hasConnectPermission()) throw ThermalPrinterException("Falta permiso Bluetooth para revisar la M102.")
        val bt = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        val device = try {
            bt.getRemoteDevice(address)
        } catch (_: Exception) {
            throw ThermalPrinterException("La dirección guardada de la M102 ya no es válida.")
        }
        val name = try { device.name ?: "M102" } catch (_: SecurityException) { "M102" }
        val safeAddress = try { device.address } catch (_: SecurityException) { address }
        val bond = try { device.bondState } catch (_: SecurityException) { BluetoothDevice.BOND_NONE }
        // Null UUIDs from Android become an empty list, which hides the UUID section in `summary`.
        val uuids = try { device.uuids?.map { it.uuid.toString() } ?: emptyList() } catch (_: SecurityException) { emptyList() }
        return Diagnostic(name, safeAddress, bond, uuids)
    }

    /**
     * Imprime usando el comando Print Master M120 que se capturó.
     * copies queda limitado a 999.
     */
    suspend fun printBitmap(address: String, bitmap: Bitmap, copies: Int = 1) = withContext(Dispatchers.IO) {
        // Same precondition checks as the other print entry points, and all of them run before any
        // image work or connection.
        if (!hasConnectPermission()) throw ThermalPrinterException("Falta permiso de Dispositivos cercanos para imprimir con M102.")
        val bt = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de imprimir.")
        @SuppressLint("MissingPermission")
        val device = try {
            bt.getRemoteDevice(address)
        } catch (_: Exception) {
            throw ThermalPrinterException("La M102 guardada ya no es válida. Búscala nuevamente.")
        }
        // Normalized once here. `buildPrintMasterM120ExactJob` normalizes again but gets back the
        // same bitmap, since the width already matches.
        val normalized = normalizeWidth(bitmap, TARGET_WIDTH_PX)
        // The job bytes are built once and reused unchanged for every copy.
        val printMasterJob = buildPrintMasterM120ExactJob(normalized)
        // Zero or negative counts print one copy.
        val safeCopies = copies.coerceIn(1, 999)

        // The second element is the label of the attempt that connected, quoted in the error
        // message below.
        val opened = openSppSocket(bt, device)
        val socket = opened.first
        try {
            val out = socket.outputStream
            val input = socket.inputStream
            Thread.sleep(CONNECTION_SETTLE_MS)
            // The handshake runs once per connection, not once per copy.
            sendSessionHandshake(out, input)
            repeat(safeCopies) { copyIndex ->
                sendCapturedPrintMasterSequence(out, input, printMasterJob)
                // The gap is inserted only between copies. The last copy is followed directly by
                // closing the socket.
                if (copyIndex < safeCopies - 1) Thread.sleep(COPY_GAP_MS)
            }
        } catch (error: Exception) {
            val detail = error.message ?: error.javaClass.simpleName
            throw ThermalPrinterException("La M102 abrió ${opened.second}, pero falló al enviar Print Master M120: $detail")
        } finally {
            // Closing happens on success and on failure. A close error is swallowed so it cannot
            // replace the error being thrown.
            try { socket.close() } catch (_: Exception) { }
        }
    }

    /**
     * Imprime un ticket largo continuo por secciones.
     */
    suspend fun printContinuousBitmap(address: String, bitmap: Bitmap) = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) throw ThermalPrinterException("Falta permiso de Dispositivos cercanos para imprimir con M102.")
        val bt = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de imprimir.")
        @SuppressLint("MissingPermission")
        val device = try {
            bt.getRemoteDevice(address)
        } catch (_: Exception) {
            throw ThermalPrinterException("La M102 guardada ya no es válida. Búscala nuevamente.")
        }

        val normalized = normalizeWidth(bitmap, TARGET_WIDTH_PX)
        // Each returned segment is sent below as its own complete job, with its own pre-job
        // commands and completion wait. An empty list prints nothing after the handshake.
        val segments = ThermalBitmapRenderer.splitContinuous(normalized)
        val opened = openSppSocket(bt, device)
        val socket = opened.first
        try {
            val out = socket.outputStream
            val input = socket.inputStream
            Thread.sleep(CONNECTION_SETTLE_MS)
            sendSessionHandshake(out, input)
            segments.forEachIndexed { index, segment ->
                val printMasterJob = buildPrintMasterM120ExactJob(segment)
                sendCapturedPrintMasterSequence(out, input, printMasterJob)
                // No gap after the final segment.
                if (index < segments.lastIndex) Thread.sleep(COPY_GAP_MS)
            }
        } catch (error: Exception) {
            val detail = error.message ?: error.javaClass.simpleName
            throw ThermalPrinterException("La M102 abrió ${opened.second}, pero falló el recibo continuo: $detail")
        } finally {
            try { socket.close() } catch (_: Exception) { }
        }
    }

    /**
     * Replica exacta del job capturado:
     * `1F 11 21 01` + bloque GS v 0.
     * El contenido de la imagen se decide en RutaPan antes de enviarlo.
     */
    internal fun buildPrintMasterM120ExactJob(source: Bitmap): ByteArray {
        // Normalizing here lets callers pass any width. Already 384-px bitmaps, like the head
        // pattern, come back unchanged.
        val bitmap = normalizeWidth(source, TARGET_WIDTH_PX)
        val out = ByteArrayOutputStream()
        out.write(PRINT_MULTI_ONE)
        // With the maximum of 65535 rows, a 384×1000 image becomes one block: 8 header bytes plus
        // 48 × 1000 data bytes. Adding the 4-byte prefix gives a 48,012-byte job.
        writeGsV0Blocks(out, bitmap, maxLinesPerBlock = 0xffff)
        return out.toByteArray()
    }

    /**
     * Imprime tres franjas negras de ancho completo para revisar el cabezal.
     */
    suspend fun printHeadPattern(address: String) = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) throw ThermalPrinterException("Falta permiso de Dispositivos cercanos para imprimir con M102.")
        val bt = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        if (!bt.isEnabled) throw ThermalPrinterException("Activa Bluetooth antes de imprimir.")
        @SuppressLint("MissingPermission")
        val device = try {
            bt.getRemoteDevice(address)
        } catch (_: Exception) {
            throw ThermalPrinterException("La M102 guardada ya no es válida. Búscala nuevamente.")
        }
        // The pattern is already 384 px wide, so no scaling happens for this test.
        val pattern = createHeadPatternBitmap()
        val opened = openSppSocket(bt, device)
        val socket = opened.first
        try {
            val out = socket.outputStream
            val input = socket.inputStream
            Thread.sleep(CONNECTION_SETTLE_MS)
            sendSessionHandshake(out, input)
            val printMasterJob = buildPrintMasterM120ExactJob(pattern)
            sendCapturedPrintMasterSequence(out, input, printMasterJob)
        } catch (error: Exception) {
            val detail = error.message ?: error.javaClass.simpleName
            throw ThermalPrinterException("La M102 abrió ${opened.second}, pero falló la prueba de raster exacto: $detail")
        } finally {
            try { socket.close() } catch (_: Exception) { }
        }
    }

    // Franjas negras de ancho completo en las filas 4-11, 20-27 y 36-43.
    internal fun createHeadPatternBitmap(): Bitmap {
        // Filled white first because a new ARGB_8888 bitmap is transparent with RGB 0.
        // `packBw1Rows` ignores alpha and would print every such pixel black.
        val pattern = Bitmap.createBitmap(TARGET_WIDTH_PX, 48, Bitmap.Config.ARGB_8888)
        pattern.eraseColor(Color.WHITE)
        for (y in 0 until pattern.height) {
            val active = (y in 4 until 12) || (y in 20 until 28) || (y in 36 until 44)
            if (!active) continue
            for (x in 0 until pattern.width) {
                pattern.setPixel(x, y, Color.BLACK)
            }
        }
        return pattern
    }

    /**
     * Sends the three session commands in order, each flushed and followed by a 120 ms pause
     * (about 360 ms total). Any replies are then discarded without being inspected.
     */
    private fun sendSessionHandshake(out: OutputStream, input: InputStream) {
        out.write(SESSION_INIT)
        out.flush()
        Thread.sleep(SESSION_STEP_DELAY_MS)
        out.write(STATUS_QUERY)
        out.flush()
        Thread.sleep(SESSION_STEP_DELAY_MS)
        out.write(RESET_CLEAR_ERROR)
        out.flush()
        Thread.sleep(SESSION_STEP_DELAY_MS)
        drainAvailableInput(input)
    }

    /**
     * Per-job sequence: pre-job state, wait 900 ms, discard input, then prepare, wait 120 ms, then
     * ESC @, wait 50 ms, then the body and the completion wait. That is about 1.07 s of fixed
     * delay before the body is written.
     */
    private fun sendCapturedPrintMasterSequence(out: OutputStream, input: InputStream, rasterBody: ByteArray) {
        // 1F 11 08 se envía una vez por trabajo, antes de ESC @ y del raster.
        out.write(PREJOB_STATE)
        out.flush()
        Thread.sleep(PREJOB_STATE_DELAY_MS)
        // Clears bytes that have already arrived, so the completion scan only sees input that
        // comes after the body is written.
        drainAvailableInput(input)

        out.write(PREPARE_PRINTMASTER)
        out.flush()
        Thread.sleep(PREPARE_TO_INIT_DELAY_MS)

        out.write(INIT)
        out.flush()
        Thread.sleep(INIT_TO_RASTER_DELAY_MS)

        // El body continuo ya incluye `1F 11 21 01` + todos los GS v 0.
        out.write(rasterBody)
        out.flush()
        awaitRfcommDrainAndPrinterCompletion(input, rasterBody.size)
    }

    // Limpia bytes previos sin bloquear sesiones normales con respuesta opcional.
    private fun drainAvailableInput(input: InputStream) {
        // Reads only as much as `available()` reports, so it never blocks waiting for data.
        // Everything read is discarded, and a zero or negative read ends the loop.
        val buffer = ByteArray(256)
        try {
            while (true) {
                val available = input.available()
                if (available <= 0) break
                val toRead = minOf(buffer.size, available)
                val read = input.read(buffer, 0, toRead)
                if (read <= 0) break
            }
        } catch (_: Exception) {
            // La lectura es opcional; un error aquí no debe convertirse en fallo de impresión.
        }
    }

    // Mantiene el socket vivo mientras el buffer RFCOMM drena y espera la respuesta 1A 0F,
    // con un mínimo según el tamaño del trabajo y un tope de MAX_PRINT_COMPLETION_WAIT_MS.
    private fun awaitRfcommDrainAndPrinterCompletion(input: InputStream, jobBytes: Int) {
        // Minimum wait grows with job size. For 48,012 bytes: 48,012 × 1000 / 7000 = 6858, plus
        // 700 gives 7558 ms. The 3,500 ms cap applies. A 4,000-byte job gives 571 + 700 = 1271 ms,
        // so the 2,000 ms floor applies.
        val startedAt = SystemClock.elapsedRealtime()
        val transmitEstimateMs = jobBytes.coerceAtLeast(1).toLong() * 1_000L / 7_000L + 700L
        val minimumWaitMs = maxOf(MIN_RFCOMM_DRAIN_MS, transmitEstimateMs).coerceAtMost(3_500L)
        // The deadline is fixed at 4.8 s from start whatever the job size. The 3.5 s cap keeps the
        // minimum wait below it.
        val deadline = startedAt + MAX_PRINT_COMPLETION_WAIT_MS
        val buffer = ByteArray(256)
        val window = ByteArrayOutputStream()
        var sawCompletion = false

        // Returns early only once `1A 0F` has been seen and the minimum wait has passed. Without
        // that reply it polls until the deadline and returns without error.
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                while (input.available() > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size, input.available()))
                    if (read <= 0) break
                    window.write(buffer, 0, read)
                    // The whole accumulated window is rescanned after each read. A `1A` ending one
                    // read and a `0F` starting the next is still matched.
                    val bytes = window.toByteArray()
                    for (i in 0 until bytes.size - 1) {
                        if ((bytes[i].toInt() and 0xff) == 0x1a &&
                            (bytes[i + 1].toInt() and 0xff) == 0x0f
                        ) {
                            sawCompletion = true
                            break
                        }
                    }
                    if (sawCompletion) break
                }
            } catch (_: Exception) {
            }

            val elapsed = SystemClock.elapsedRealtime() - startedAt
            // Seeing the completion bytes early does not end the wait. The loop keeps the socket
            // open until the minimum time has elapsed.
            if (sawCompletion && elapsed >= minimumWaitMs) return
            // Polls every 40 ms. Read errors caught above do not end the loop either.
            Thread.sleep(40L)
        }
    }

    /**
     * Tries up to 12 ways to connect, in order. First come insecure then secure SDP lookup of the
     * SPP UUID. Then, for each of channels 1–5, come insecure then secure direct-channel sockets.
     * Returns the first socket that connects, together with its label.
     */
    private fun openSppSocket(
        bt: BluetoothAdapter,
        device: BluetoothDevice
    ): Pair<BluetoothSocket, String> {
        // An ongoing discovery is cancelled first, since Android's guidance is that discovery
        // slows down connection attempts.
        try { if (bt.isDiscovering) bt.cancelDiscovery() } catch (_: Exception) { }
        val issues = mutableListOf<String>()
        val attempts = buildList {
            // Each factory is a lambda, so a socket is only created when its attempt is reached.
            add("SPP inseguro" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) })
            add("SPP seguro" to { device.createRfcommSocketToServiceRecord(SPP_UUID) })
            RFCOMM_CHANNELS.forEach { channel ->
                add("RFCOMM inseguro canal $channel" to { reflectedSocket(device, "createInsecureRfcommSocket", channel) })
                add("RFCOMM canal $channel" to { reflectedSocket(device, "createRfcommSocket", channel) })
            }
        }
        attempts.forEach { (label, factory) ->
            var socket: BluetoothSocket? = null
            try {
                socket = factory()
                socket.connect()
                // `forEach` is inline, so this `return` exits `openSppSocket` immediately with the
                // connected socket.
                return socket to label
            } catch (error: Exception) {
                issues += "$label: ${error.rootMessage()}"
                // `socket` is still null when the factory itself threw, so there is nothing to
                // close.
                try { socket?.close() } catch (_: Exception) { }
            }
        }
        // The bond state only chooses the hint text. The message keeps the first four failure
        // reasons.
        val bond = try { device.bondState } catch (_: Exception) { BluetoothDevice.BOND_NONE }
        val pairingHint = if (bond == BluetoothDevice.BOND_BONDED) {
            "La M102 aparece vinculada, pero no abrió SPP. Cierra Print Master y apaga/enciende la impresora."
        } else {
            "Si Android solicita vinculación, acéptala. También puedes vincular M102 desde Ajustes > Bluetooth y volver a intentar."
        }
        throw ThermalPrinterException("No se pudo abrir el canal Bluetooth Classic SPP de M102. $pairingHint ${issues.take(4).joinToString(" | ")}")
    }

    /**
     * Looks up a public method by name that takes a primitive `int`. A missing method or a failing
     * call throws, and the caller records it as that attempt's failure.
     */
    private fun reflectedSocket(device: BluetoothDevice, methodName: String, channel: Int): BluetoothSocket {
        val method = device.javaClass.getMethod(methodName, Int::class.javaPrimitiveType)
        return method.invoke(device, channel) as BluetoothSocket
    }

    /**
     * Follows the cause chain to its deepest exception, stopping at a self-referencing cause. For
     * example, a reflective call failure reports the message of the wrapped connection error
     * rather than the wrapper.
     */
    private fun Throwable.rootMessage(): String {
        var current: Throwable = this
        while (current.cause != null && current.cause !== current) current = current.cause!!
        return current.message ?: current.javaClass.simpleName
    }

    // GS v 0 es el raster bitmap de 8 puntos/byte de ESC/POS.
    // MSB-first, negro=1; cada FF se transmite como FF.
    private fun writeGsV0Blocks(out: ByteArrayOutputStream, bitmap: Bitmap, maxLinesPerBlock: Int) {
        // Rounds partial bytes up: 384 px gives 48 bytes. The header stores width and line count
        // low byte first, so 48 and 1000 lines are written as `30 00 E8 03`.
        val widthBytes = ceil(bitmap.width / 8.0).toInt()
        var y = 0
        while (y < bitmap.height) {
            // `coerceIn` keeps the step at least 1, so a zero or negative limit cannot stall the
            // loop.
            val lines = minOf(maxLinesPerBlock.coerceIn(1, 0xffff), bitmap.height - y)
            out.write(GS_V0)
            out.write(widthBytes and 0xff)
            out.write((widthBytes ushr 8) and 0xff)
            out.write(lines and 0xff)
            out.write((lines ushr 8) and 0xff)
            out.write(packBw1Rows(bitmap, y, lines))
            y += lines
        }
    }

    /**
     * Each row is packed into `widthBytes` bytes starting zeroed, so only dark pixels set bits.
     * Padding bits past the image width stay 0.
     */
    private fun packBw1Rows(bitmap: Bitmap, startY: Int, rows: Int): ByteArray {
        val widthBytes = ceil(bitmap.width / 8.0).toInt()
        val data = ByteArray(widthBytes * rows)
        val line = IntArray(bitmap.width)
        for (row in 0 until rows) {
            val y = startY + row
            bitmap.getPixels(line, 0, bitmap.width, 0, y, bitmap.width, 1)
            val rowStart = row * widthBytes
            for (x in line.indices) {
                val color = line[x]
                // Weighted luminance ignoring alpha. Pure red (255, 0, 0) gives 255 × 299 / 1000 =
                // 76, which is below 160 and prints black. Grey (160, 160, 160) gives 160 and
                // stays white.
                val luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
                if (luminance < 160) {
                    val byteIndex = rowStart + x / 8
                    // The leftmost pixel lands in the high bit: x = 0 sets 0x80 of byte 0, and x =
                    // 9 sets 0x40 of byte 1.
                    val bitIndex = 7 - x % 8
                    data[byteIndex] = (data[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                }
            }
        }
        return data
    }

    /**
     * Returns the same instance when the width already matches. Otherwise height scales
     * proportionally, truncated and at least 1: 576×800 becomes 384 × (800 × 384 / 576 = 533.3),
     * so 533 rows, with filtering.
     */
    private fun normalizeWidth(source: Bitmap, targetWidth: Int): Bitmap {
        if (source.width == targetWidth) return source
        val height = (source.height * (targetWidth.toFloat() / source.width)).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, targetWidth, height, true)
    }

    /**
     * Devices with a null address or a `SecurityException` are dropped. A missing name gets a
     * generic label.
     */
    private fun safeThermalDevice(device: BluetoothDevice): ThermalPrinterDevice? = try {
        val address = device.address ?: return null
        ThermalPrinterDevice((device.name ?: "Dispositivo Bluetooth"), address)
    } catch (_: SecurityException) {
        null
    }

    /**
     * Ranks names case-insensitively: exactly "M102" first, then names starting with "M102" (such
     * as "m102-x"), then exactly "M120", then other "M12…" names, then the rest. Ties are ordered
     * by lowercased name.
     */
    private fun m102FirstComparator(): Comparator<ThermalPrinterDevice> = compareBy<ThermalPrinterDevice> {
        val name = it.name.uppercase(Locale.ROOT)
        when {
            name == "M102" -> 0
            name.startsWith("M102") -> 1
            name == "M120" -> 2
            name.startsWith("M12") -> 3
            else -> 4
        }
    }.thenBy { it.name.lowercase(Locale.ROOT) }

    companion object {
        const val MODE_PRINTMASTER_M120_EXACT = "printmaster_m120_exact"
        // UUID SPP estándar para canales RFCOMM.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Direct channels tried in this order after both SDP attempts fail.
         */
        val RFCOMM_CHANNELS = intArrayOf(1, 2, 3, 4, 5)
        /**
         * Print width; every raster row is 48 bytes.
         */
        const val TARGET_WIDTH_PX = 384
        const val COPY_GAP_MS = 250L
        const val CONNECTION_SETTLE_MS = 300L
        const val SESSION_STEP_DELAY_MS = 120L
        const val PREJOB_STATE_DELAY_MS = 900L
        const val PREPARE_TO_INIT_DELAY_MS = 120L
        const val INIT_TO_RASTER_DELAY_MS = 50L
        /**
         * Floor and ceiling of the post-job wait in `awaitRfcommDrainAndPrinterCompletion`.
         */
        const val MIN_RFCOMM_DRAIN_MS = 2_000L
        const val MAX_PRINT_COMPLETION_WAIT_MS = 4_800L

        // Secuencia capturada Android->M102 desde Phomemo Print Master.
        private val SESSION_INIT = byteArrayOf(0x1f, 0x11, 0x12)
        private val STATUS_QUERY = byteArrayOf(0x1f, 0x11, 0x07)
        private val RESET_CLEAR_ERROR = byteArrayOf(0x1f, 0x11, 0x11)
        private val PREJOB_STATE = byteArrayOf(0x1f, 0x11, 0x08)
        private val PREPARE_PRINTMASTER = byteArrayOf(0x1f, 0x11, 0x0b)
        private val INIT = byteArrayOf(0x1b, 0x40)
        /**
         * Not sent on its own: it is the first four bytes of every job body built by
         * `buildPrintMasterM120ExactJob`.
         */
        private val PRINT_MULTI_ONE = byteArrayOf(0x1f, 0x11, 0x21, 0x01)
        /**
         * Includes the mode byte 0 after `GS v 0`. The width and height bytes follow it in
         * `writeGsV0Blocks`.
         */
        private val GS_V0 = byteArrayOf(0x1d, 0x76, 0x30, 0x00)
    }
}
