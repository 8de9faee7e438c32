package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.config.views.AppConfig
import java.net.URI
import java.nio.file.Path

/** What the Mac tasks read from the config. */
class MacConfigAccess(val appConfig: AppConfig) {
    data class FileAssociation(val uti: String?, val extensions: List<String>, val mimeType: String?)

    val sparkleOptions: ConfigObject get() = TODO("issue 7")
    fun sparkleURL(cpu: CPUArchitecture): String = TODO("issue 7")
    val baseURL: URI get() = TODO("issue 7")
    val updateMode: AppConfig.UpdatesMode get() = appConfig.updates
    val urlSchemes: List<String> get() = TODO("issue 7")
    val rdnsName: String get() = appConfig.rdnsName
    val fileAssociations: List<FileAssociation> get() = TODO("issue 7")

    override fun toString(): String = appConfig.toString()
}

/** The Apple type identifiers known to the system, plus those the plist declares. */
class UTTypes(val identifiers: Set<String>, val identifierByExtension: Map<String, String>) {
    companion object {
        fun load(plist: Config): UTTypes = TODO("issue 7")
    }
}

/** Reads an XML property list back into config values. */
fun plistToConfigValue(path: Path): ConfigObject = TODO("issue 7")
