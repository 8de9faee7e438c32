package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.nio.file.Path

/**
 * The `app` section of the config. [config] is the whole resolved config; [baseDir] is where
 * relative paths in it are taken from.
 */
class AppConfig(val config: Config, val baseDir: Path) {
    enum class UpdatesMode { NONE, MANUAL, BACKGROUND, AGGRESSIVE }

    val app: Config = config.getConfig("app")
    val displayName: String = app.getString("display-name")
    val fsname: String = app.optString("fsname") ?: displayName.lowercase().replace(' ', '-')
    val version: String = app.getString("version")
    val rdnsName: String = app.optString("rdns-name") ?: "com.example.$fsname"
    val vendor: String = app.optString("vendor") ?: displayName
    val machines: List<String> = app.getStringList("machines")
    val updates: UpdatesMode = UpdatesMode.valueOf(app.getString("updates").uppercase())
    val useZSign: Boolean = app.getBoolean("use-zsign")
    val targetingMac: Boolean = machines.any { it.startsWith("mac") }
    val windows: WindowsConfig? = WindowsConfig(this)
    val mac: MacConfig? = MacConfig(this)

    /** A path from the config, relative to [baseDir]. */
    fun path(value: String): Path = baseDir.resolve(value).normalize()

    override fun toString(): String = app.root().render()
}
