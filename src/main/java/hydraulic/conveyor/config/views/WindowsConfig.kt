package hydraulic.conveyor.config.views

/** The `app.windows` section. */
class WindowsConfig(appConfig: AppConfig) {
    private val c = appConfig.app.getConfig("windows")

    /** Null means the subsystem in the EXE is left as it is. */
    val console: Boolean? = c.optBoolean("console")
    val overrideIcon: Boolean = c.getBoolean("override-icon")
    private val updatesMode = AppConfig.UpdatesMode.valueOf(c.getString("updates").uppercase())
    val updates: Updates? = if (updatesMode == AppConfig.UpdatesMode.NONE) null else Updates(blockStart = updatesMode == AppConfig.UpdatesMode.AGGRESSIVE)
    val signingRequested: Boolean = c.isOnOrObject("sign")
    val signingScripts: SigningScripts? = c.optConfig("sign.scripts")?.let { SigningScripts(it.optString("binary"), it.optString("msix")) }
    val manifests = Manifests(
        Manifests.Exe(c.optString("manifests.exe.content")
            ?: WindowsConfig::class.java.getResource("/hydraulic/conveyor/exe-manifest.xml")!!.readText(),
            c.getString("manifests.exe.code-page")),
        Manifests.Msix(c.optString("manifests.msix.version-quad") ?: versionQuad(appConfig.version)),
    )

    data class Updates(val blockStart: Boolean)
    data class SigningScripts(val binary: String?, val msix: String?)
    data class Manifests(val exe: Exe, val msix: Msix) {
        data class Exe(val content: String, val codePage: String)
        data class Msix(val versionQuad: String)
    }

    private fun versionQuad(version: String): String =
        (version.split('.', '-').map { it.toIntOrNull() ?: 0 } + List(4) { 0 }).take(4).joinToString(".")
}
