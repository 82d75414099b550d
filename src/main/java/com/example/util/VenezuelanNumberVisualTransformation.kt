/*
 * Formats a Compose text field's number for display without altering the stored text. It puts a
 * '.' thousands separator into the part before the first ',' and leaves the comma and everything
 * after it unchanged. filter builds the displayed string and two offset tables in one pass over
 * the integer part. The OffsetMapping then reads those tables for cursor positions inside the
 * integer part and applies a plain shift for positions in the decimal part.
 */
package com.example.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class VenezuelanNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalRaw = text.text
        if (originalRaw.isEmpty()) {
            // Empty input is returned as it is, with identity offsets.
            return TransformedText(text, OffsetMapping.Identity)
        }

        // Divide parte entera y decimal usando indexOf sobre ','
        val decimalIndex = originalRaw.indexOf(',')
        // Only the first ',' splits the text; decimalPartOriginal starts with that comma and keeps
        // any later commas.
        val hasDecimals = decimalIndex != -1
        val integerPartOriginal = if (hasDecimals) originalRaw.substring(0, decimalIndex) else originalRaw
        val decimalPartOriginal = if (hasDecimals) originalRaw.substring(decimalIndex) else ""

        val transformedBuilder = StringBuilder()
        // Holds one slot per original offset from 0 to length, each storing its transformed
        // offset. transformedToOriginalMap gets one entry per output character, plus a final end
        // entry.
        val originalToTransformedMap = IntArray(integerPartOriginal.length + 1)
        val transformedToOriginalMap = mutableListOf<Int>()

        // Formatear parte entera
        var separatorsPlacedCount = 0
        for (i in integerPartOriginal.indices) {
            val remainingCharsCount = integerPartOriginal.length - i
            // Recorded before any separator, so a cursor at i lands in front of the '.'. For
            // "1234567", entry 1 is 1 and entry 4 is 5.
            originalToTransformedMap[i] = transformedBuilder.length

            // A '.' goes before position i when a multiple of three characters remain, whatever
            // those characters are. Example: "1234567,89" (integer length 7) gets dots before i=1
            // (6 left) and i=4 (3 left), which gives "1.234.567,89".
            if (i > 0 && remainingCharsCount % 3 == 0) {
                transformedBuilder.append('.')
                // The dot maps back to i, the character that follows it.
                transformedToOriginalMap.add(i)
                separatorsPlacedCount++
            }

            transformedBuilder.append(integerPartOriginal[i])
            transformedToOriginalMap.add(i)
        }
        // End entry: for "1234567", original 7 maps to 9, and transformed 9 maps back to 7.
        originalToTransformedMap[integerPartOriginal.length] = transformedBuilder.length
        transformedToOriginalMap.add(integerPartOriginal.length)

        val finalTransformedString = transformedBuilder.toString() + decimalPartOriginal

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                return if (offset <= integerPartOriginal.length) {
                    originalToTransformedMap[offset]
                } else {
                    // Past the integer part, the offset keeps its distance from the end of the
                    // integer part: original 8 in "1234567,89" becomes 9 + 1 = 10.
                    val decimalOffset = offset - integerPartOriginal.length
                    originalToTransformedMap[integerPartOriginal.length] + decimalOffset
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                return if (offset <= transformedBuilder.length) {
                    if (offset < transformedToOriginalMap.size) {
                        transformedToOriginalMap[offset]
                    } else {
                        integerPartOriginal.length
                    }
                } else {
                    // Decimal positions shift back: transformed 10 gives 7 + 1 = 8. coerceAtMost
                    // keeps the result within the original text length.
                    val decOffset = offset - transformedBuilder.length
                    integerPartOriginal.length + decOffset.coerceAtMost(decimalPartOriginal.length)
                }
            }
        }

        return TransformedText(AnnotatedString(finalTransformedString), mapping)
    }
}
