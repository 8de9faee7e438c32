/*
 * Precondition helpers that return their receiver for chaining and throw IllegalStateException
 * when the check fails.
 */
package hydraulic.kotlin.utils

import java.nio.file.Path
import kotlin.io.path.isRegularFile

fun String.checkNonBlank(): String = also { check(it.isNotBlank()) { "Value must not be blank" } }

fun Path.verifyIsExistingFile(): Path = also { check(it.isRegularFile()) { "$it is not an existing file" } }
