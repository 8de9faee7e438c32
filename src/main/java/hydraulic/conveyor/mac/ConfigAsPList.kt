package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject

/** Writes config values as an Apple XML property list. */
object ConfigAsPList {
    fun asApplePList(obj: ConfigObject, indent: Int): String = TODO("issue 7")
}
