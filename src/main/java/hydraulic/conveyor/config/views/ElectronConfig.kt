package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.nio.file.Path

/** The `app.electron` section; null in [from] when it is absent. */
data class ElectronConfig(
    val version: String,
    val downloadSite: String,
    val prune: Boolean,
    val asar: Asar?,
) {
    data class Asar(val version: String, val ordering: Path?, val unpack: List<String>, val unpackDir: List<String>)

    companion object {
        fun from(appConfig: AppConfig): ElectronConfig? {
            val c: Config = appConfig.app.optConfig("electron") ?: return null
            val asar = if (c.isOnOrObject("asar")) c.optConfig("asar").let { a ->
                Asar(a?.optString("version") ?: "3.4.1", a?.optString("ordering")?.let { appConfig.path(it) },
                    a?.stringList("unpack") ?: emptyList(), a?.stringList("unpack-dir") ?: emptyList())
            } else null
            return ElectronConfig(c.getString("version"), c.optString("download-site") ?: "https://github.com/electron/electron/releases/download", c.optBoolean("prune") ?: true, asar)
        }
    }
}
