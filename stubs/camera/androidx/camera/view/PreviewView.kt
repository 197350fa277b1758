// Stand-in for androidx.camera.view (not served here): the preview of the stand-in camera device in
// ProcessCameraProvider.kt, a plain view that shows the picture the device sees.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

/**
 * Only the context constructor exists, so unlike CameraX's PreviewView it cannot be inflated from
 * XML.
 */
class PreviewView(context: Context) : FrameLayout(context) {
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    val surfaceProvider = Preview.SurfaceProvider { picture.setImageBitmap(it) }

    init {
        setBackgroundColor(Color.BLACK)
        addView(picture, LayoutParams(-1, -1))
    }
}
