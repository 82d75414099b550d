// Stand-in for ML Kit's on-device TextRecognizer, which needs Google Play services and native
// code. It writes the bitmap's pixels to a temporary grey-scale PGM file and reads it with Debian's
// `tesseract` command (packages tesseract-ocr and tesseract-ocr-spa, Spanish data) on a background
// thread; the text it prints is the result. A failure of the command goes to the failure listener.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor() {

    fun process(image: InputImage): RecognitionTask<Text> {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val task = RecognitionTask<Text>()
        Thread {
            val input = File.createTempFile("mlkit-ocr", ".pgm")
            try {
                input.writeBytes(toPgm(pixels, width, height))
                val process = ProcessBuilder("tesseract", input.absolutePath, "stdout", "-l", "spa")
                    .redirectErrorStream(false)
                    .start()
                val errors = StringBuilder()
                val errReader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }
                errReader.start()
                val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
                val exit = process.waitFor()
                errReader.join()
                if (exit != 0) throw IOException("tesseract terminó con código $exit: ${errors.toString().trim()}")
                task.setResult(Text(output.replace("\u000c", "").trim()))
            } catch (e: Exception) {
                task.setException(e)
            } finally {
                input.delete()
            }
        }.start()
        return task
    }

    // Binary PGM (P5), each pixel's luminance laid over white by its alpha.
    private fun toPgm(pixels: IntArray, width: Int, height: Int): ByteArray {
        val header = "P5\n$width $height\n255\n".toByteArray(Charsets.US_ASCII)
        val data = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = (p ushr 24) and 0xFF
            val lum = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            data[i] = ((lum * a + 255 * (255 - a)) / 255).toByte()
        }
        return header + data
    }
}
