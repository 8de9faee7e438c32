/*
 * Orders version strings numerically, part by part.
 */
package hydraulic.utils.text

/** A dotted version such as 10.13.2, compared part by part as numbers. */
class ComparableVersion(val version: String) : Comparable<ComparableVersion> {
    /**
     * Splits on dots and dashes, and any non-numeric part counts as 0, so 1.2-beta gives [1, 2,
     * 0].
     */
    private val parts = version.split(".", "-").map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: ComparableVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?) = other is ComparableVersion && compareTo(other) == 0
    /**
     * Trailing zeros are dropped so that 1.0 and 1 hash alike, matching equals.
     */
    override fun hashCode() = parts.dropLastWhile { it == 0 }.hashCode()
    override fun toString() = version
}
