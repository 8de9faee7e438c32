package hydraulic.app.printables

import dev.hydraulic.types.mimetyped.MimeTypedString
import java.util.Collections

/** Messages for the user, printed to the console. */
object PrintUtils {
    private val warned = Collections.synchronizedSet(HashSet<String>())

    /** Prints a warning only the first time its text is seen in this run. */
    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }

    fun warnOnce(message: MimeTypedString) = warnOnce(message.text)

    fun printWarning(message: String) = System.err.println("Warning: $message")

    fun printInfo(message: MimeTypedString) = println(message.text)
}
