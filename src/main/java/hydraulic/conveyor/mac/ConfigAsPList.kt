package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject

/** Writes config values as an Apple XML property list. */
object ConfigAsPList {
    fun asApplePList(obj: ConfigObject, indent: Int): String {
        val out = StringBuilder("""<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
""")
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        fun write(v: Any?, depth: Int) {
            val pad = " ".repeat(depth * indent)
            when (v) {
                is Map<*, *> -> {
                    out.append("$pad<dict>\n")
                    v.keys.map { it.toString() }.sorted().forEach {
                        out.append("$pad${" ".repeat(indent)}<key>${esc(it)}</key>\n")
                        write(v[it], depth + 1)
                    }
                    out.append("$pad</dict>\n")
                }
                is List<*> -> {
                    out.append("$pad<array>\n")
                    v.forEach { write(it, depth + 1) }
                    out.append("$pad</array>\n")
                }
                is Boolean -> out.append("$pad<$v/>\n")
                is Int, is Long -> out.append("$pad<integer>$v</integer>\n")
                is Number -> out.append("$pad<real>$v</real>\n")
                else -> out.append("$pad<string>${esc(v.toString())}</string>\n")
            }
        }
        write(obj.unwrapped(), 0)
        return out.append("</plist>\n").toString()
    }
}
