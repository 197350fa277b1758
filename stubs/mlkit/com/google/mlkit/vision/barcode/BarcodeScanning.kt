// Stand-in for ML Kit barcode scanning (its bundled model cannot decode on the JVM): the scanner hands
// the image's luminance to ZXing, restricted to the formats asked for. Only the members the app calls.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = emptyList<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.asList() }
        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    /**
     * Only these ten formats reach ZXing; getClient drops any other code, such as ML Kit's PDF417,
     * Data Matrix or Aztec.
     */
    private val zxingFormats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
        Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
        Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
        Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
        Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
        Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E
    )

    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats.mapNotNull { zxingFormats[it] })
}

class BarcodeScanner internal constructor(formats: List<BarcodeFormat>) : Closeable {
    private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
    @Volatile private var closed = false

    // Decodes on the calling thread; the listeners of the finished task run on the main thread.
    fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("The barcode scanner is closed"))
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        // Each barcode keeps only ZXing's text as rawValue, without the format and bounding box
        // that ML Kit's Barcode reports.
        val found = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
                .map { Barcode(it.text) }
        } catch (_: ReaderException) {
            emptyList()
        }
        return Tasks.forResult(found)
    }

    override fun close() {
        closed = true
    }
}
