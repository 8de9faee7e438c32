/*
 * Text helpers for bulleted lists and newline joins, and for lowercase two-digit hex per byte.
 */
package hydraulic.kotlin.utils.text

fun bulletedList(items: Iterable<*>): String = items.joinToString("\n") { "- $it" }

fun <T> Iterable<T>.bulletedList(transform: ((T) -> Any?)? = null): String =
    bulletedList(if (transform == null) this else map(transform))

fun Iterable<*>.joinToLines(): String = joinToString("\n")

fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
