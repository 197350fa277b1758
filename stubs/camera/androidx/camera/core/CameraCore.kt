// Stand-in for androidx.camera.core (not served here): the use cases of the stand-in camera device in
// ProcessCameraProvider.kt, which shows the picture named by the system property rutapan.camera.picture
// and hands it to the analyzer as luminance frames. Only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class CameraSelector private constructor() {
    companion object {
        // The device has a single camera, the back one.
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    internal fun show(picture: Bitmap) {
        surfaceProvider?.onPicture(picture)
    }

    /**
     * CameraX's SurfaceProvider is handed a SurfaceRequest to supply a Surface; this one only
     * receives finished bitmaps.
     */
    fun interface SurfaceProvider {
        fun onPicture(picture: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val holding = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    // Keep-only-latest: a frame that comes while the analyzer still holds an unclosed one is dropped.
    internal fun offer(width: Int, height: Int, luminance: ByteArray) {
        val analyzer = analyzer ?: return
        val executor = executor ?: return
        // Unlike CameraX, no newer frame waits for the held one's close; the next tick supplies
        // one.
        if (!holding.compareAndSet(false, true)) return
        val proxy = ImageProxy(LuminanceImage(width, height, luminance), ImageInfo(0)) { holding.set(false) }
        executor.execute { analyzer.analyze(proxy) }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        // Keep-only-latest is the one strategy the device has.
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

// Frames come upright from the device, so the rotation is always 0.
class ImageInfo(val rotationDegrees: Int)

class ImageProxy internal constructor(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit
) : AutoCloseable {
    override fun close() {
        image?.close()
        onClose()
    }
}

// One 8-bit luminance plane (ImageFormat.Y8), one byte per pixel.
private class LuminanceImage(
    private val columns: Int,
    private val rows: Int,
    private val luminance: ByteArray
) : Image() {
    private val takenAt = SystemClock.elapsedRealtimeNanos()
    private val plane = object : Image.Plane() {
        override fun getRowStride() = columns
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
    }

    /**
     * CameraX analysis frames default to YUV_420_888 with three planes; this image has only the Y8
     * luminance plane.
     */
    override fun getFormat() = ImageFormat.Y8
    override fun getWidth() = columns
    override fun getHeight() = rows
    override fun getTimestamp() = takenAt
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() {}
}
