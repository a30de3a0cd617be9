/*
 * A static Text.startsWith for Java; it is case-sensitive and true for an empty prefix.
 */
@file:JvmName("Text")

package app.text

fun startsWith(text: String, prefix: String): Boolean = text.startsWith(prefix)
