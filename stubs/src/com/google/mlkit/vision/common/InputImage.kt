// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which needs Google Play
// services. It only holds the bitmap handed to TextRecognizer.process.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
