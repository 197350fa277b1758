// Stand-in for androidx.camera.lifecycle (not served here): a camera device that, while bound to a
// started lifecycle, shows and analyzes the picture file named by the system property
// rutapan.camera.picture (decoded with BitmapFactory, handed on as luminance), a frame every 150 ms.
// No picture set (or one that does not decode), no frames.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bindings = mutableListOf<Binding>()

    /**
     * The camera selector is ignored and nothing is returned, whereas CameraX's bindToLifecycle
     * returns the bound Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val binding = Binding(owner, useCases.toList())
        // A use case may be bound to several owners here; CameraX throws IllegalStateException for
        // one already bound to another lifecycle.
        bindings += binding
        owner.lifecycle.addObserver(binding)
    }

    fun unbindAll() {
        bindings.toList().forEach { unbind(it) }
    }

    private fun unbind(binding: Binding) {
        binding.stop()
        binding.owner.lifecycle.removeObserver(binding)
        bindings -= binding
    }

    private inner class Binding(val owner: LifecycleOwner, private val useCases: List<UseCase>) :
        LifecycleEventObserver, Runnable {
        private val handler = Handler(Looper.getMainLooper())
        private var path: String? = null
        private var picture: Bitmap? = null
        private var luminance = ByteArray(0)

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> handler.post(this)
                Lifecycle.Event.ON_STOP -> stop()
                Lifecycle.Event.ON_DESTROY -> unbind(this)
                else -> Unit
            }
        }

        fun stop() = handler.removeCallbacks(this)

        override fun run() {
            val wanted = System.getProperty(PICTURE_PROPERTY)?.takeIf { it.isNotBlank() }
            if (wanted != path) load(wanted)
            picture?.let { frame ->
                useCases.filterIsInstance<ImageAnalysis>().forEach { it.offer(frame.width, frame.height, luminance) }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }

        private fun load(wanted: String?) {
            path = wanted
            picture = wanted?.let { BitmapFactory.decodeFile(it) }
            val frame = picture ?: return
            val pixels = IntArray(frame.width * frame.height)
            frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            luminance = ByteArray(pixels.size) {
                val color = pixels[it]
                ((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000).toByte()
            }
            useCases.filterIsInstance<Preview>().forEach { it.show(frame) }
        }
    }

    companion object {
        const val PICTURE_PROPERTY = "rutapan.camera.picture"
        private const val FRAME_INTERVAL_MS = 150L
        private val device by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(device)
                "ProcessCameraProvider"
            }
    }
}
