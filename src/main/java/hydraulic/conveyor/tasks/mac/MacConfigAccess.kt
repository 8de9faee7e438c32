package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.conveyor.config.views.stringList
import java.net.URI
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What the Mac tasks read from the config. */
class MacConfigAccess(val appConfig: AppConfig) {
    data class FileAssociation(val uti: String?, val extensions: List<String>, val mimeType: String?)

    /** Sparkle keys under those the tasks set: none. */
    val sparkleOptions: ConfigObject get() = ConfigFactory.empty().root()
    fun sparkleURL(cpu: CPUArchitecture): String = baseURL.resolve("appcast-${cpu.identifier}.rss").toString()
    /** `app.site.base-url`, always ending in a slash so that file names resolve inside it. */
    val baseURL: URI get() = URI(appConfig.app.getString("site.base-url").removeSuffix("/") + "/")
    val updateMode: AppConfig.UpdatesMode get() = appConfig.updates
    val urlSchemes: List<String> get() = appConfig.app.stringList("url-schemes") + appConfig.app.stringList("mac.url-schemes")
    val rdnsName: String get() = appConfig.rdnsName
    val fileAssociations: List<FileAssociation>
        get() = appConfig.app.run { if (hasPath("file-associations")) getConfigList("file-associations") else emptyList() }
            .map { FileAssociation(it.optString("uti"), it.stringList("extensions"), it.optString("mime-type")) }

    override fun toString(): String = appConfig.toString()
}

/** The Apple type identifiers known to the system, plus those the plist declares. */
class UTTypes(val identifiers: Set<String>, val identifierByExtension: Map<String, String>) {
    companion object {
        /** The system types come from `uttypes.txt`: one type a line, its identifier then its extensions. */
        fun load(plist: Config): UTTypes {
            val byExtension = HashMap<String, String>()
            val ids = HashSet<String>()
            fun add(id: String, extensions: List<String>) {
                ids += id
                extensions.forEach { byExtension.putIfAbsent(it, id) }
            }
            UTTypes::class.java.getResource("/hydraulic/conveyor/uttypes.txt")!!.readText().trim().lines()
                .forEach { line -> line.split(' ').let { add(it[0], it.drop(1)) } }
            for (key in listOf("UTExportedTypeDeclarations", "UTImportedTypeDeclarations")) {
                if (!plist.hasPath(key)) continue
                plist.getConfigList(key).forEach {
                    val exts = it.getObject("UTTypeTagSpecification")["public.filename-extension"]?.unwrapped() as? List<*>
                    add(it.getString("UTTypeIdentifier"), exts.orEmpty().map { e -> "$e" })
                }
            }
            return UTTypes(ids, byExtension)
        }
    }
}

/** Reads an XML property list back into config values. */
fun plistToConfigValue(path: Path): ConfigObject {
    val doc = DocumentBuilderFactory.newInstance().apply {
        // The DOCTYPE names Apple's DTD; it is not fetched.
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }.newDocumentBuilder().parse(path.toFile())
    fun Element.kids() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
    fun read(e: Element): Any = when (e.tagName) {
        "dict" -> e.kids().chunked(2).associate { (k, v) -> k.textContent to read(v) }
        "array" -> e.kids().map { read(it) }
        "integer" -> e.textContent.trim().toLong()
        "real" -> e.textContent.trim().toDouble()
        "true" -> true
        "false" -> false
        else -> e.textContent
    }
    return ConfigValueFactory.fromMap(read(doc.documentElement.kids().single()) as Map<String, Any>)
}
