/*
 * Finds, connects to and prints on a BLE thermal printer through the Android GATT API, with
 * coroutines wrapping the callback-based Bluetooth stack. scan runs an LE scan for a fixed time
 * and returns ranked devices. diagnose and the two print methods each open their own connection
 * through connect, which returns a Ready bundle once services, a known write characteristic and
 * the MTU are settled. The print methods send a paper-type command, the encoded image and an
 * optional feed through writeAll, which slices the bytes by MTU and waits on the callback's
 * write-status channel. Each caller closes the GATT it opened, so no connection outlives a call.
 */
package com.ralderel.rutapan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps no connection state of its own; each operation builds its own callback, GATT and Ready, so
 * separate calls never share a status channel.
 */
internal class DothanTechBlePrinter(private val context: Context) {

    /**
     * May be null when the service is absent; adapter then yields null and the callers throw.
     */
    private val bluetoothManager =
        context.getSystemService(BluetoothManager::class.java)

    /**
     * Read on every access rather than cached, so the current adapter is always returned.
     */
    private val adapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /**
     * From Android 12 both the scan and connect runtime permissions are required; on older
     * versions only fine location is checked.
     */
    fun hasPermissions(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_SCAN,
        ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs on the IO dispatcher and fails fast with a printer exception, in this order, for
     * missing permission, missing adapter, disabled Bluetooth or no LE scanner.
     */
    suspend fun scan(timeoutMs: Long = 5_000L): List<ThermalPrinterDevice> =
        withContext(Dispatchers.IO) {
            if (!hasPermissions()) {
                throw ThermalPrinterException(
                    "Permite Bluetooth/Dispositivos cercanos para buscar la P2."
                )
            }
            val btAdapter = adapter ?: throw ThermalPrinterException(
                "Este teléfono no tiene Bluetooth."
            )
            if (!btAdapter.isEnabled) {
                throw ThermalPrinterException("Activa Bluetooth antes de buscar impresoras.")
            }
            val scanner = btAdapter.bluetoothLeScanner ?: throw ThermalPrinterException(
                "Bluetooth BLE no está disponible."
            )
            // Keyed by address, so a device reported several times appears once, named from its
            // latest result; a concurrent map is used because scan callbacks arrive on a different
            // thread from the coroutine that reads it.
            val found = ConcurrentHashMap<String, ThermalPrinterDevice>()
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // A SecurityException while reading the device or its address drops only that
                    // result instead of ending the scan.
                    val device = try {
                        result.device
                    } catch (_: SecurityException) {
                        return
                    }
                    val address = try { device.address } catch (_: SecurityException) { return }
                    // The advertised name is preferred, the cached device name is the fallback,
                    // and a generic label is used when both are missing or unreadable.
                    val scannedName = result.scanRecord?.deviceName
                    val name = scannedName ?: try {
                        device.name
                    } catch (_: SecurityException) {
                        null
                    } ?: "Impresora BLE"
                    found[address] = ThermalPrinterDevice(name = name, address = address)
                }

                // Batched results take the same path; onScanResult ignores the callback type, so 0
                // is passed.
                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    results.forEach { onScanResult(0, it) }
                }
            }
            // The scan lasts timeoutMs; the finally stops it even when the coroutine is cancelled
            // during the delay, and any error from stopScan is ignored so it cannot replace the
            // result or the cancellation.
            try {
                scanner.startScan(callback)
                delay(timeoutMs)
            } finally {
                try { scanner.stopScan(callback) } catch (_: Exception) {}
            }
            // Results are ranked by name and then ordered alphabetically, ignoring case, within a
            // rank. For example "P2-01" ranks 0, "DP30" ranks 1, "Label Printer" ranks 2 and
            // "Speaker" ranks 3; "p2" also ranks 0 because the name is upper-cased first.
            found.values.sortedWith(compareBy({
                val upper = it.name.uppercase()
                when {
                    upper == "P2" || upper.startsWith("P2-") -> 0
                    upper.startsWith("DP") -> 1
                    upper.contains("PRINTER") -> 2
                    else -> 3
                }
            }, { it.name.lowercase() }))
        }

    /**
     * Connects only to read the Diagnostic built during service discovery, then closes the GATT
     * without calling disconnect first as the print methods do.
     */
    suspend fun diagnose(address: String): Diagnostic = withContext(Dispatchers.IO) {
        val ready = connect(address)
        try {
            ready.diagnostic
        } finally {
            ready.gatt.close()
        }
    }

    /**
     * Prints one image in a single transfer: paper type first, then the encoded bitmap, then an
     * optional feed; adhesive both selects the paper type and suppresses the feed.
     */
    suspend fun printBitmap(
        address: String,
        bitmap: Bitmap,
        adhesive: Boolean,
        feedLines: Int = 0,
    ) = withContext(Dispatchers.IO) {
        if (!hasPermissions()) {
            throw ThermalPrinterException(
                "Falta permiso Bluetooth para imprimir con P2/WePrint."
            )
        }
        val ready = connect(address)
        try {
            // Tipo de papel (2 = adhesivo, 0 = continuo)
            writeAll(
                ready,
                DothanTechProtocol.buildCommand(
                    DothanTechProtocol.CMD_PAPER_TYPE,
                    byteArrayOf((if (adhesive) 2 else 0).toByte()),
                ),
            )
            writeAll(ready, DothanTechProtocol.encodeBitmap(bitmap))
            // feedLines is clamped to one byte, so 300 becomes 255; zero or negative values send
            // no feed command at all.
            if (feedLines > 0 && !adhesive) {
                // Avance de líneas
                writeAll(
                    ready,
                    DothanTechProtocol.buildCommand(
                        DothanTechProtocol.CMD_FEED_LINES,
                        byteArrayOf(feedLines.coerceIn(1, 255).toByte()),
                    ),
                )
            }
            // Pausa breve antes de liberar GATT.
            delay(250)
        } finally {
            // The GATT is disconnected, then after a short pause it is closed. This runs even when
            // a write throws or the print is cancelled.
            try { ready.gatt.disconnect() } catch (_: Exception) {}
            // NonCancellable lets the pause run even after cancellation; otherwise delay would
            // throw at once and close would be skipped.
            withContext(NonCancellable) { delay(80) }
            ready.gatt.close()
        }
    }

    /**
     * Continuous-paper variant of printBitmap: ThermalBitmapRenderer.splitContinuous splits the
     * bitmap, and each piece is encoded and sent as its own image over the same connection.
     */
    suspend fun printContinuousBitmap(
        address: String,
        bitmap: Bitmap,
        feedLines: Int = 0,
    ) = withContext(Dispatchers.IO) {
        if (!hasPermissions()) {
            throw ThermalPrinterException(
                "Falta permiso Bluetooth para imprimir con P2/WePrint."
            )
        }
        val ready = connect(address)
        try {
            // Paper type byte 0 selects continuous paper, as in printBitmap.
            writeAll(
                ready,
                DothanTechProtocol.buildCommand(
                    DothanTechProtocol.CMD_PAPER_TYPE,
                    byteArrayOf(0),
                ),
            )
            val pages = ThermalBitmapRenderer.splitContinuous(bitmap)
            pages.forEachIndexed { index, page ->
                writeAll(ready, DothanTechProtocol.encodeBitmap(page))
                // An 80 ms pause separates consecutive pieces and none follows the last, so three
                // pieces get two pauses.
                if (index != pages.lastIndex) delay(80)
            }
            if (feedLines > 0) {
                writeAll(
                    ready,
                    DothanTechProtocol.buildCommand(
                        DothanTechProtocol.CMD_FEED_LINES,
                        byteArrayOf(feedLines.coerceIn(1, 255).toByte()),
                    ),
                )
            }
            // A longer pause than printBitmap's before the connection is released.
            delay(300)
        } finally {
            try { ready.gatt.disconnect() } catch (_: Exception) {}
            withContext(NonCancellable) { delay(80) }
            ready.gatt.close()
        }
    }

    /**
     * Turns the callback sequence of connecting, discovering services and requesting an MTU into
     * one suspending call that returns Ready or throws a ThermalPrinterException. Each failure
     * path completes the deferred only if nothing has completed it yet, since callbacks can keep
     * arriving after the first outcome.
     */
    private suspend fun connect(address: String): Ready {
        if (!hasPermissions()) {
            throw ThermalPrinterException("Falta permiso Bluetooth para conectarse a la P2.")
        }
        val btAdapter = adapter ?: throw ThermalPrinterException("Bluetooth no está disponible.")
        if (!btAdapter.isEnabled) {
            throw ThermalPrinterException("Activa Bluetooth antes de imprimir.")
        }
        // getRemoteDevice rejects malformed addresses, and any such failure is reported as a stale
        // saved address.
        val device = try {
            btAdapter.getRemoteDevice(address)
        } catch (_: Exception) {
            throw ThermalPrinterException(
                "La dirección BLE guardada ya no es válida. Busca la impresora nuevamente."
            )
        }
        val ready = CompletableDeferred<Ready>()
        // Unlimited capacity, and the channel never being closed here, let trySend from the
        // callback always succeed, so write statuses queue in order until writeAll receives them.
        val writeResults = Channel<Int>(Channel.UNLIMITED)
        val callback = object : BluetoothGattCallback() {
            // Set during service discovery so that onMtuChanged can finish with the same Ready;
            // while it is null, MTU answers are ignored.
            var discovered: Ready? = null

            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int,
            ) {
                // A non-success status fails the connection whatever the new state is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (!ready.isCompleted) {
                        ready.completeExceptionally(
                            ThermalPrinterException(
                                "La P2 rechazó la conexión BLE (código $status)."
                            )
                        )
                    }
                    return
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> try {
                        gatt.discoverServices()
                    } catch (e: SecurityException) {
                        if (!ready.isCompleted) ready.completeExceptionally(e)
                    }
                    // Only a disconnect that comes before the channel is ready fails the
                    // connection here.
                    BluetoothProfile.STATE_DISCONNECTED -> if (!ready.isCompleted) {
                        ready.completeExceptionally(
                            ThermalPrinterException("La impresora BLE se desconectó antes de quedar lista.")
                        )
                    }
                }
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // Statuses are forwarded for any characteristic, not only the write one; writeAll
                // consumes one per acknowledged chunk.
                writeResults.trySend(status)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (!ready.isCompleted) {
                        ready.completeExceptionally(
                            ThermalPrinterException(
                                "No se pudieron leer los servicios BLE de la impresora."
                            )
                        )
                    }
                    return
                }
                // The first known service pair found is used; if neither is present, the error
                // lists every service and characteristic UUID so the device can be identified.
                val set = findKnownCharacteristics(gatt)
                if (set == null) {
                    val services = describeServices(gatt)
                    if (!ready.isCompleted) {
                        ready.completeExceptionally(
                            ThermalPrinterException(
                                "La impresora BLE no expone el perfil P2/WePrint conocido. " +
                                    "Usa Diagnóstico BLE para enviarme sus UUID. " +
                                    "Servicios: ${services.joinToString(" | ")}"
                            )
                        )
                    }
                    return
                }
                val deviceName = try {
                    gatt.device.name
                } catch (_: SecurityException) {
                    null
                } ?: "Impresora BLE"
                val diagnostic = Diagnostic(
                    deviceName = deviceName,
                    address = try {
                        gatt.device.address
                    } catch (_: SecurityException) {
                        address
                    },
                    serviceUuid = set.service.uuid.toString(),
                    writeUuid = set.write.uuid.toString(),
                    notifyUuid = set.notify?.uuid?.toString(),
                    allServices = describeServices(gatt),
                )
                // The default ATT MTU of 23 carries 20 bytes a write, so a larger one is asked for
                // first: 180-byte chunks plus the 3-byte header. The channel is ready once it is
                // answered.
                val base = Ready(gatt, set, diagnostic, writeResults, 23)
                discovered = base
                // If the MTU request cannot be started, Ready is delivered at once with mtu 23,
                // which gives 20-byte chunks.
                val asked = try { gatt.requestMtu(183) } catch (_: SecurityException) { false }
                if (!asked && !ready.isCompleted) ready.complete(base)
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                val base = discovered ?: return
                // A failed MTU answer keeps 23, while a granted value replaces it: 185 gives
                // chunks of min(180, 182) = 180 bytes, and 100 gives 97-byte chunks.
                if (!ready.isCompleted) ready.complete(if (status == BluetoothGatt.GATT_SUCCESS) base.copy(mtu = mtu) else base)
            }
        }
        val gatt = try {
            // autoConnect is false for a direct connection attempt, and the LE transport is
            // forced.
            device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE,
            )
        } catch (_: SecurityException) {
            throw ThermalPrinterException(
                "Android bloqueó la conexión BLE. Revisa el permiso Dispositivos cercanos."
            )
        }
        return try {
            // The deferred completes after the connection, the service discovery and the MTU
            // answer. A timeout or other non-printer exception closes the GATT and is replaced
            // by a generic printer exception.
            withTimeout(12_000) { ready.await() }
        } catch (e: Exception) {
            try { gatt.close() } catch (_: Exception) {}
            // Printer exceptions raised by the callbacks pass through unchanged, so their specific
            // message reaches the user.
            if (e is ThermalPrinterException) throw e
            throw ThermalPrinterException(
                "No fue posible abrir el canal BLE de la impresora P2/WePrint."
            )
        }
    }

    /**
     * Returns a set only when both the service and its write characteristic exist; the notify
     * characteristic is optional and may be null.
     */
    private fun findCharacteristicSet(
        gatt: BluetoothGatt,
        serviceUuid: UUID,
        writeUuid: UUID,
        notifyUuid: UUID,
    ): CharacteristicSet? {
        val service = gatt.getService(serviceUuid) ?: return null
        val write = service.getCharacteristic(writeUuid) ?: return null
        return CharacteristicSet(
            service = service,
            write = write,
            notify = service.getCharacteristic(notifyUuid),
        )
    }

    /**
     * Tries the FFE0 service with FFE2 write and FFE1 notify first, then the FF00 service with
     * FF02 and FF01.
     */
    private fun findKnownCharacteristics(gatt: BluetoothGatt): CharacteristicSet? =
        findCharacteristicSet(
            gatt = gatt,
            serviceUuid = SERVICE_FFE0,
            writeUuid = WRITE_FFE2,
            notifyUuid = NOTIFY_FFE1,
        ) ?: findCharacteristicSet(
            gatt = gatt,
            serviceUuid = SERVICE_FF00,
            writeUuid = WRITE_FF02,
            notifyUuid = NOTIFY_FF01,
        )

    /**
     * Formats each service as its UUID followed by its characteristic UUIDs in brackets, as "uuid
     * [c1,c2]"; a service without characteristics gets empty brackets, and a GATT without services
     * gives an empty list.
     */
    private fun describeServices(gatt: BluetoothGatt): List<String> =
        gatt.services.orEmpty().map { service ->
            val characteristics = service.characteristics.orEmpty()
                .joinToString(",") { it.uuid.toString() }
            "${service.uuid} [$characteristics]"
        }

    private suspend fun writeAll(ready: Ready, bytes: ByteArray) {
        val gatt = ready.gatt
        val characteristic = ready.set.write
        // The infix and binds tighter than !=, so each test masks the property bits before
        // comparing with zero.
        val supportsWriteNoResponse =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        val supportsWrite =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        if (!supportsWriteNoResponse && !supportsWrite) {
            throw ThermalPrinterException(
                "El canal BLE encontrado no admite escritura."
            )
        }
        // When both write kinds are offered, acknowledged writes are chosen so that each chunk
        // waits for the printer's status.
        val writeType = if (supportsWrite) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        // Data is sent in slices of at most 180 bytes, and no more than the MTU carries. For
        // example, 1000 bytes go out as five 180-byte chunks and one 100-byte chunk. An empty
        // array sends nothing, but the write properties are still checked first.
        val chunkSize = minOf(180, ready.mtu - 3)
        var offset = 0
        while (offset < bytes.size) {
            val size = minOf(chunkSize, bytes.size - offset)
            val chunk = bytes.copyOfRange(offset, offset + size)
            // From Android 13 the call takes the chunk directly and returns a status code; before
            // that, the write type and value are set on the characteristic object and a boolean is
            // returned.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(characteristic, chunk, writeType) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = writeType
                @Suppress("DEPRECATION")
                characteristic.value = chunk
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(characteristic)
            }
            if (!accepted) {
                throw ThermalPrinterException(
                    "La impresora BLE no aceptó un bloque de datos."
                )
            }
            // Exactly one status is received per acknowledged chunk; waiting longer than 3 s, or
            // any receive failure, aborts the whole transfer.
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                val status = try {
                    withTimeout(3_000) { ready.writeResults.receive() }
                } catch (_: Exception) {
                    throw ThermalPrinterException(
                        "La impresora BLE no confirmó la escritura a tiempo."
                    )
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw ThermalPrinterException(
                        "La impresora BLE rechazó un bloque (código $status)."
                    )
                }
            } else {
                // Sin respuesta no se espera confirmación; se deja una pausa fija entre bloques.
                delay(16)
            }
            offset += size
        }
    }

    /**
     * Snapshot of what connect found, returned by diagnose and shown to the user through summary.
     */
    data class Diagnostic(
        val deviceName: String,
        val address: String,
        val serviceUuid: String,
        val writeUuid: String,
        val notifyUuid: String?,
        val allServices: List<String>,
    ) {
        /**
         * Device fields come first, then a blank line, then one line per discovered service; trim
         * removes the final newline. A missing notify UUID prints as "no detectada".
         */
        fun summary(): String = buildString {
            appendLine("Dispositivo: $deviceName")
            appendLine("Dirección BLE: $address")
            appendLine("Servicio de impresión: $serviceUuid")
            appendLine("Escritura: $writeUuid")
            appendLine("Notificación: ${notifyUuid ?: "no detectada"}")
            appendLine()
            appendLine("Servicios detectados:")
            allServices.forEach { appendLine(it) }
        }.trim()
    }

    private data class CharacteristicSet(
        val service: BluetoothGattService,
        val write: BluetoothGattCharacteristic,
        val notify: BluetoothGattCharacteristic?,
    )

    /**
     * Holds everything a write needs from one connection; mtu starts at 23 and is replaced through
     * copy once the MTU answer arrives.
     */
    private data class Ready(
        val gatt: BluetoothGatt,
        val set: CharacteristicSet,
        val diagnostic: Diagnostic,
        val writeResults: Channel<Int>,
        val mtu: Int,
    )

    companion object {
        /**
         * Expands a 16-bit UUID into the Bluetooth base UUID, so "FFE0" gives
         * 0000ffe0-0000-1000-8000-00805f9b34fb.
         */
        private fun uuid16(value: String): UUID =
            UUID.fromString("0000${value.lowercase()}-0000-1000-8000-00805f9b34fb")

        private val SERVICE_FFE0 = uuid16("FFE0")
        private val WRITE_FFE2 = uuid16("FFE2")
        private val NOTIFY_FFE1 = uuid16("FFE1")

        private val SERVICE_FF00 = uuid16("FF00")
        private val WRITE_FF02 = uuid16("FF02")
        private val NOTIFY_FF01 = uuid16("FF01")
    }
}
