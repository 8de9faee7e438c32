package dev.hydraulic.types.mimetyped

/** A piece of text with the MIME type that says how to render it. */
data class MimeTypedString(val mimeType: String, val text: String) {
    override fun toString() = text

    companion object {
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
