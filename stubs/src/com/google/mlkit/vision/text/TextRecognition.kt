// Stand-in for ML Kit's TextRecognition entry point; the client reads text with Debian's
// tesseract (see TextRecognizer).
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
