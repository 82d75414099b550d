// Stand-in for ML Kit's recognized Text: only the whole text, as the callers read it.
package com.google.mlkit.vision.text

class Text(val text: String)
