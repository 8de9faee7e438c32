/*
 * Gives a short text naming an object, which progress reports show.
 */
package hydraulic.factory.builds

interface Summarizable {
    fun summarize(): String
}
