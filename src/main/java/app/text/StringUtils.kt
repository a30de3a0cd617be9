/*
 * JvmName turns these top-level functions into static methods of a Java class named StringUtils;
 * split with several delimiters breaks at any one of them.
 */
@file:JvmName("StringUtils")

package app.text

// Kotlin's string helpers under the names the Java code calls.

fun split(text: CharSequence, delimiters: CharArray): List<String> = text.split(*delimiters)

fun trim(text: CharSequence): CharSequence = text.trim()

fun take(n: Int, text: String): String = text.take(n)

fun isNullOrBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
