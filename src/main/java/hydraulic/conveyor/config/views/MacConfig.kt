package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject

/** The `app.mac` section. */
class MacConfig(appConfig: AppConfig) {
    private val c = appConfig.app.getConfig("mac")

    val signingRequested: Boolean = c.isOnOrObject("sign")
    val sign: Sign? = c.optConfig("sign.scripts")?.let {
        Sign(SigningScripts(it.optString("app"), it.optString("binary"), it.root()))
    }
    val signingKey = c.optString("signing-key")?.let { appConfig.path(it) }
    val certificate = c.optString("certificate")?.let { appConfig.path(it) }
    val entitlementsPlist: String = c.optString("entitlements-plist")?.let { appConfig.path(it).toFile().readText() }
        ?: MacConfig::class.java.getResource("/hydraulic/conveyor/entitlements.plist")!!.readText()

    /** Signing with a certificate made from the key, because none is named. */
    fun isSelfSigned() = signingRequested && certificate == null
    fun isExternallySigned() = sign != null

    data class Sign(val scripts: SigningScripts)
    data class SigningScripts(val app: String?, val binary: String?, val obj: ConfigObject)
}
