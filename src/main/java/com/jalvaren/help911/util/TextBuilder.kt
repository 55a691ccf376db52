package com.jalvaren.help911.util

/**
 * Builder of a text made of parts joined with a separator
 */
interface TextBuilder {
    /**
     * Empty required text makes this builder return an empty result.
     */
    fun text(text: String?, required: Boolean = false)

    fun block(separator: String, builder: (TextBuilder) -> Unit)
}
