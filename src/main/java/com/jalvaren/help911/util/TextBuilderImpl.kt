package com.jalvaren.help911.util

internal class TextBuilderImpl(private val separator: String) : TextBuilder {
    private val builder: StringBuilder = StringBuilder()
    /**
     * Once set, nothing more is added and the result is empty.
     */
    private var invalid = false

    override fun text(text: String?, required: Boolean) {
        if (required && text.isNullOrEmpty()) {
            // set invalid mode without ability to revert
            invalid = true
        }

        add(text)
    }

    override fun block(separator: String, builder: (TextBuilder) -> Unit) {
        val impl = TextBuilderImpl(separator)
        builder(impl)
        // An invalid nested block yields "" and is skipped, so the parent stays valid.
        add(impl.result())
    }

    private fun add(text: String?) {
        if (!invalid && !text.isNullOrEmpty()) {
            // add separator only if not empty
            if (builder.isNotEmpty()) {
                // Never a leading or trailing separator.
                builder.append(separator)
            }

            builder.append(text)
        }
    }

    fun result(): String {
        // target state is marked as invalid explicitly
        if (invalid) return ""

        return builder.toString()
    }
}
