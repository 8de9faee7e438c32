package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigValueType

internal fun Config.optString(path: String): String? = if (hasPath(path)) getString(path) else null
internal fun Config.optBoolean(path: String): Boolean? = if (hasPath(path)) getBoolean(path) else null
internal fun Config.optConfig(path: String): Config? = if (hasPath(path)) getConfig(path) else null
internal fun Config.stringList(path: String): List<String> = if (hasPath(path)) getStringList(path) else emptyList()

/** True when a key like `sign` is `true` or is an object of settings. */
internal fun Config.isOnOrObject(path: String): Boolean =
    hasPath(path) && (getValue(path).valueType() == ConfigValueType.OBJECT || getBoolean(path))
