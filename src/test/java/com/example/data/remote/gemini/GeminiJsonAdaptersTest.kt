/*
 * Checks the Moshi adapters of the Gemini request and response types with a plain Moshi instance,
 * so each type must have its own adapter. A full request survives a write and read back, a
 * response with unknown and empty parts still parses, keys absent from the JSON take the
 * constructor defaults, and a missing required field is rejected.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeminiJsonAdaptersTest {
    // No reflective factory: Moshi must find each type's generated adapter by name.
    private val moshi = Moshi.Builder().build()

    @Test
    fun requestAndResponseRoundTripThroughTheirAdapters() {
        val request = GeminiGenerateContentRequest(
            contents = listOf(GeminiContent(parts = listOf(
                GeminiPart(text = "Lee esta factura"),
                GeminiPart(inlineData = GeminiInlineData("image/png", "iVBORw0KGgo="))
            ))),
            generationConfig = GeminiGenerationConfig(temperature = 0.5f),
            systemInstruction = GeminiContent(role = "system", parts = listOf(GeminiPart(text = "Eres un asistente")))
        )
        val adapter = moshi.adapter(GeminiGenerateContentRequest::class.java)
        // Writing and reading back must give an equal request, including inline data and the
        // system instruction.
        assertEquals(request, adapter.fromJson(adapter.toJson(request)))

        // The second candidate is an empty object, blockReason is an explicit null, and extra is a
        // key no type declares.
        val json = """{"candidates":[{"content":{"role":"model","parts":[{"text":"Hola"}]},"finishReason":"STOP"},{}],
            "promptFeedback":{"blockReason":null},"extra":1}"""
        val response = moshi.adapter(GeminiGenerateContentResponse::class.java).fromJson(json)!!
        assertEquals("Hola", response.candidates!![0].content!!.parts[0].text)
        assertEquals("STOP", response.candidates!![0].finishReason)
        // An empty object produces a candidate equal to the one built with every default.
        assertEquals(GeminiCandidate(), response.candidates!![1])
        // The response has no error key, so error stays null.
        assertNull(response.error)
    }

    @Test
    fun absentKeysTakeTheConstructorDefaultsThroughTheMask() {
        val config = moshi.adapter(GeminiGenerationConfig::class.java).fromJson("""{"temperature":0.7,"topK":null}""")!!
        assertEquals(0.7f, config.temperature)
        assertEquals(0.95f, config.topP)          // absent: default filled by the masked constructor
        assertNull(config.topK)                   // explicit null replaces the default
        assertEquals(2048, config.maxOutputTokens)
        // A content without role gets the default user.
        assertEquals("user", moshi.adapter(GeminiContent::class.java).fromJson("""{"parts":[]}""")!!.role)
    }

    @Test(expected = JsonDataException::class)
    fun inlineDataWithoutItsRequiredFieldIsRejected() {
        // mimeType alone is not enough; the other field has no default, so parsing throws.
        moshi.adapter(GeminiInlineData::class.java).fromJson("""{"mimeType":"image/png"}""")
    }
}
