/*
 * Uses a 0.75 load factor: 12 entries give 17, 2 give 3, and sizes from 1 shl 30 up give
 * Int.MAX_VALUE.
 */
@file:JvmName("ListFactory")

package app.util

// The capacity of a hash set or map that holds expectedSize entries without growing.
fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < (1 shl 30) -> (expectedSize / 0.75f + 1.0f).toInt()
    else -> Int.MAX_VALUE
}
