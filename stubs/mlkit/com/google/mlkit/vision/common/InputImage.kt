// Stand-in for ML Kit's InputImage (see BarcodeScanning.kt): the luminance of a camera image, copied
// from its first plane. Only the members the app calls.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val width: Int, internal val height: Int, internal val luminance: ByteArray) {
    companion object {
        // ZXing finds a QR code at any angle and the stand-in camera's frames are upright, so the
        // rotation is not applied.
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            // Reads any format's first plane; ML Kit takes only YUV_420_888 or JPEG images.
            val plane = image.planes[0]
            val buffer = plane.buffer
            val width = image.width
            val luminance = ByteArray(width * image.height) {
                buffer.get((it / width) * plane.rowStride + (it % width) * plane.pixelStride)
            }
            return InputImage(width, image.height, luminance)
        }
    }
}
