/*
 * lastIndex is size minus one, so an empty list gives -1.
 */
@file:JvmName("ListOps")

package app.util

fun listOf(items: Array<String>): List<String> = items.asList()

fun lastIndex(list: List<*>): Int = list.lastIndex
